/*
 * End-to-end tests of cluster management that run the application through Console against a
 * ClusterServer process. Each test opens both in try-with-resources, so they close in reverse
 * order, then signs in as admin and drives the REST API with that token. The first test checks
 * that the main cluster and its connection come from environment settings and survive a restart.
 * The second covers attaching, failed attaches with the noErrorOnInit and bypassOnInit flags,
 * renaming, stop, start, restart and detaching. Data sits in a per-test temporary folder kept
 * across restarts.
 */
package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClusterTest {

    @TempDir
    Path data;

    /**
     * Copying into a HashMap makes the immutable Map.of result mutable, so with() can add a flag.
     */
    private static Map<String, Object> cluster(String name, int port, String key) {
        return new HashMap<>(Map.of("name", name, "host", "127.0.0.1", "port", port, "apiSecretKey", key));
    }

    private static Map<String, Object> with(Map<String, Object> cluster, String flag) {
        cluster.put(flag, true);
        return cluster;
    }

    /**
     * Fetches one cluster's JSON, which carries status, nodeCount and the Hive host and port.
     */
    private static JsonObject status(Console console, String token, String id) throws Exception {
        return console.get("/api/cluster/" + id, token).json().getAsJsonObject();
    }

    @Test
    void mainClusterAndItsConnectionComeFromTheEnvironment() throws Exception {
        try (ClusterStandIn stand = new ClusterStandIn("ck");
             Console console = new Console(data).withMainCluster(stand).with("MAIN_CONNECTION_IP", "127.0.0.4").start()) {
            String admin = console.login("admin", Console.ADMIN_PASSWORD);
            JsonArray clusters = console.get("/api/clusters", admin).json().getAsJsonArray();
            assertEquals(1, clusters.size());
            String id = clusters.get(0).getAsJsonObject().get("id").getAsString();
            JsonObject main = status(console, admin, id);
            assertEquals("RUNNING", main.get("status").getAsString());
            assertEquals(stand.hivePort, main.get("hivePort").getAsInt());
            assertEquals("127.0.0.4", main.get("hiveHost").getAsString());

            JsonArray connections = console.get("/api/v1/connections", admin).json().getAsJsonArray();
            assertEquals(1, connections.size());
            // The single connection targets the main cluster by the id listed under /api/clusters.
            assertEquals(id, connections.get(0).getAsJsonObject().getAsJsonObject("target").get("cluster-id").getAsString());

            // without MAIN_CONNECTION_IP the Hive host is the cluster host, as on the first start
            console.env.remove("MAIN_CONNECTION_IP");
            console.restart();
            assertEquals("127.0.0.1", status(console, admin, id).get("hiveHost").getAsString());
            // Still one cluster and one connection after the restart, so start-up does not add
            // duplicates from the environment.
            assertEquals(1, console.get("/api/clusters", admin).json().getAsJsonArray().size());
            assertEquals(1, console.get("/api/v1/connections", admin).json().getAsJsonArray().size());
        }
    }

    @Test
    void attachProbesTheMonitorApi() throws Exception {
        try (ClusterStandIn stand = new ClusterStandIn("ck");
             Console console = new Console(data).start()) {
            String admin = console.login("admin", Console.ADMIN_PASSWORD);

            Console.Response attached = console.call("POST", "/api/cluster", admin, cluster("good", stand.monitorPort, "ck"));
            assertEquals(201, attached.status);
            String good = attached.json().getAsJsonObject().get("id").getAsString();
            JsonObject running = status(console, admin, good);
            assertEquals("RUNNING", running.get("status").getAsString());
            assertEquals(1, running.get("nodeCount").getAsInt());

            // A wrong API key rejects the attach with 400. With noErrorOnInit the same cluster is
            // saved anyway, and its status call and the list both report the authentication
            // failure.
            assertEquals(400, console.call("POST", "/api/cluster", admin, cluster("badkey", stand.monitorPort, "wrong")).status);
            String badKey = console.call("POST", "/api/cluster", admin,
                    with(cluster("badkey", stand.monitorPort, "wrong"), "noErrorOnInit")).json().getAsJsonObject().get("id").getAsString();
            Console.Response refused = console.get("/api/cluster/" + badKey, admin);
            assertEquals(400, refused.status);
            assertTrue(refused.body.contains("Authentication failure"), refused.body);
            assertTrue(console.get("/api/clusters", admin).body.contains("AUTHENTICATION_FAILURE"));

            int nothing = Console.freePort();
            // A port with nothing listening gives 500 unless bypassOnInit is set, in which case
            // the cluster is saved with status HOST_NOT_REACHABLE.
            assertEquals(500, console.call("POST", "/api/cluster", admin, cluster("down", nothing, "ck")).status);
            String down = console.call("POST", "/api/cluster", admin,
                    with(cluster("down", nothing, "ck"), "bypassOnInit")).json().getAsJsonObject().get("id").getAsString();
            assertEquals("HOST_NOT_REACHABLE", status(console, admin, down).get("status").getAsString());
            // The no-dash call gets 400 and adds nothing: the count of three is good, badkey and
            // down.
            assertEquals(400, console.call("POST", "/api/cluster", admin, cluster("no-dash", nothing, "ck")).status);
            assertEquals(3, console.get("/api/clusters", admin).json().getAsJsonArray().size());

            assertEquals("renamed", console.call("PUT", "/api/cluster/" + good, admin, cluster("renamed", stand.monitorPort, "ck"))
                    .json().getAsJsonObject().get("name").getAsString());
            assertEquals("RUNNING", status(console, admin, good).get("status").getAsString());

            assertEquals("STOPPED", console.call("PUT", "/api/cluster/" + good + "/stop", admin, null).json().getAsJsonObject().get("status").getAsString());
            // Once the cluster is stopped, start answers 500, while restart brings it back to
            // RUNNING.
            assertEquals(500, console.call("PUT", "/api/cluster/" + good + "/start", admin, null).status);
            assertEquals("RUNNING", console.call("PUT", "/api/cluster/" + good + "/restart", admin, null).json().getAsJsonObject().get("status").getAsString());

            // detaching removes the cluster's connections
            String connection = console.call("POST", "/api/v1/connections", admin, Map.of("target", Map.of("cluster-id", good),
                    "authentication-type", "BASIC", "authentication", Map.of("username", "hive", "password", "hivepw"))).json().getAsString();
            // Detaching removes the connection created just above at once, and a restart confirms
            // it: only the other two clusters and no connections remain.
            assertEquals(200, console.call("DELETE", "/api/cluster/" + good, admin, null).status);
            assertEquals(404, console.get("/api/v1/connections/" + connection, admin).status);
            console.restart();
            assertEquals(2, console.get("/api/clusters", admin).json().getAsJsonArray().size());
            assertTrue(console.get("/api/v1/connections", admin).json().getAsJsonArray().isEmpty());
        }
    }
}
