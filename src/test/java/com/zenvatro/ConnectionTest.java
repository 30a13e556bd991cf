/*
 * End-to-end test of the connection API against a ClusterServer process. Admin attaches a cluster
 * and creates a BASIC connection; the test checks per-user visibility, that the password is
 * blanked in responses and absent from the stored JSON file, and that a query sums the SALES
 * amounts 10+20+30 to 60. It then breaks and mends the password, shares the connection, duplicates
 * it across a restart and deletes the copy.
 */
package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionTest {

    private static final String CONNECTIONS = "/api/v1/connections";

    @TempDir
    Path data;

    /**
     * Builds the create and update body; in this test, shared true is what lets bob, who is not
     * the owner, see and use the connection.
     */
    static Map<String, Object> connection(String clusterId, String user, String password, boolean shared) {
        return Map.of("target", Map.of("cluster-id", clusterId), "authentication-type", "BASIC",
                "authentication", Map.of("username", user, "password", password), "shared", shared);
    }

    /**
     * Runs the sum query with the connection id passed as ConnectionId and returns the outputs
     * array as text, so callers can look for [[60]] or an error.
     */
    static String sum(Console console, String token, String connectionId) throws Exception {
        return console.call("POST", "/api/query", token, Map.of("query", "select sum(amount) from sales"),
                "ConnectionId", connectionId).json().getAsJsonObject().getAsJsonArray("outputs").toString();
    }

    @Test
    void connections() throws Exception {
        try (ClusterStandIn stand = new ClusterStandIn("ck");
             Console console = new Console(data).start()) {
            String admin = console.login("admin", Console.ADMIN_PASSWORD);
            console.call("POST", "/api/user", admin, Map.of("name", "bob", "password", "pw"));
            String bob = console.login("bob", "pw");
            String cluster = console.call("POST", "/api/cluster", admin, Map.of("name", "c", "host", "127.0.0.1",
                    "port", stand.monitorPort, "apiSecretKey", "ck", "hivePort", stand.hivePort)).json().getAsJsonObject().get("id").getAsString();

            String id = console.call("POST", CONNECTIONS, admin, connection(cluster, "hive", "hivepw", false)).json().getAsString();
            assertEquals(1, console.get(CONNECTIONS, admin).json().getAsJsonArray().size());
            // bob gets an empty list because the connection is not shared yet.
            assertEquals("[]", console.get(CONNECTIONS, bob).body);

            JsonObject got = console.get(CONNECTIONS + "/" + id, admin).json().getAsJsonObject();
            assertEquals("", got.getAsJsonObject("authentication").get("password").getAsString());
            assertEquals(cluster, console.get(CONNECTIONS + "/" + id + "/cluster", admin).json().getAsJsonObject().get("cluster-id").getAsString());
            String stored = Files.readString(data.resolve("projects/connections/" + id + ".json"));
            // Both the stored and the returned forms withhold the password: the file lacks hivepw,
            // and the GET above gives an empty string.
            assertFalse(stored.contains("hivepw"), stored);
            assertTrue(sum(console, admin, id).contains("[[60]]"));

            // a wrong password fails the query; the update mends it
            assertEquals(id, console.call("PUT", CONNECTIONS + "/" + id, admin, connection(cluster, "hive", "wrong", true)).json().getAsString());
            assertTrue(sum(console, admin, id).contains("error"));
            console.call("PUT", CONNECTIONS + "/" + id, admin, connection(cluster, "hive", "hivepw", true));
            assertEquals(1, console.get(CONNECTIONS, bob).json().getAsJsonArray().size());

            String copy = console.call("POST", CONNECTIONS + "/" + id + "/duplicate", admin, null).json().getAsString();
            console.restart();
            // The copy made before the restart is persisted and usable by bob.
            assertTrue(sum(console, bob, copy).contains("[[60]]"));
            assertEquals(copy, console.call("DELETE", CONNECTIONS + "/" + copy, admin, null).json().getAsString());
            assertEquals(404, console.get(CONNECTIONS + "/" + copy, admin).status);
            // Deleting the copy leaves the original connection working.
            assertTrue(sum(console, admin, id).contains("[[60]]"));
        }
    }
}
