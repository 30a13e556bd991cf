package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonitorTest {

    @TempDir
    Path data;

    /**
     * Legacy project body; indexima_port_logs carries the monitor API port.
     */
    private static Map<String, Object> project(String name, String jdbc, int apiPort) {
        return Map.of("name", name, "indexima_jdbc", jdbc, "indexima_user", ClusterStandIn.USER,
                "indexima_pass", ClusterStandIn.PASSWORD, "indexima_port_logs", apiPort);
    }

    @Test
    void proxyToTheClusterMonitorApi() throws Exception {
        try (ClusterStandIn cluster = new ClusterStandIn("ck");
             ClusterStandIn other = new ClusterStandIn(Console.API_KEY);
             Console console = new Console(data).withMainCluster(cluster).start()) {
            String admin = console.login("admin", Console.ADMIN_PASSWORD);
            String port = String.valueOf(cluster.monitorPort);

            // signed with the attached cluster's key; the cluster's cookie stays in the session
            Console.Response nodes = console.get("/api/monitor/get/nodes/status", admin,
                    "Monitor-Target-Host", "127.0.0.1", "Monitor-Target-Port", port);
            assertEquals(200, nodes.status);
            assertEquals(1, nodes.json().getAsJsonObject().getAsJsonArray("nodes").size());
            // Keeps only name=value from Set-Cookie, dropping the attributes, to send back as a
            // Cookie header.
            String session = nodes.header("Set-Cookie").split(";")[0];
            // The cluster's own cookie name must not appear in any response header.
            assertFalse(nodes.headers.toString().contains("MONITOR_SESSION"));
            // No token here, so the console session cookie alone must authorize the call.
            Console.Response queries = console.get("/api/monitor/get/queries", null,
                    "Monitor-Target-Host", "127.0.0.1", "Monitor-Target-Port", port, "Cookie", session);
            assertEquals("{\"queries\":[]}", queries.body);
            // Without the cookie or a token the same call fails with 500.
            assertEquals(500, console.get("/api/monitor/get/queries", null,
                    "Monitor-Target-Host", "127.0.0.1", "Monitor-Target-Port", port).status);

            // with query parameters too the target's key signs: the attached cluster's, else the console's own
            assertEquals(200, console.get("/api/monitor/get/queries?Monitor-Target-Host=127.0.0.1&Monitor-Target-Port=" + other.monitorPort, admin).status);
            assertEquals(200, console.get("/api/monitor/get/nodes/status?Monitor-Target-Host=127.0.0.1&Monitor-Target-Port=" + port, admin).status);
            // With no target host or port at all the proxy answers 400.
            assertEquals(400, console.get("/api/monitor/get/queries", admin).status);
        }
    }

    @Test
    void monitorPages() throws Exception {
        try (ClusterStandIn cluster = new ClusterStandIn("ck");
             Console console = new Console(data).withMainCluster(cluster).start()) {
            String admin = console.login("admin", Console.ADMIN_PASSWORD);
            console.call("POST", "/api/project", admin, project("pm", "127.0.0.1:" + cluster.hivePort + "/PUBLIC", cluster.monitorPort));
            console.call("POST", "/api/project", admin, project("zk", "zk1:2181,zk2:2181/;serviceDiscoveryMode=zooKeeper", 9999));

            // Without the trailing slash the page redirects to the same path with it.
            Console.Response redirect = console.get("/api/project/pm/monitor", admin);
            assertEquals(302, redirect.status);
            assertTrue(redirect.header("Location").endsWith("/api/project/pm/monitor/"));
            // Without a token even the slash form answers 302.
            assertEquals(302, console.get("/api/project/pm/monitor/", null).status);

            JsonObject parameters = console.get("/api/project/pm/parameters", admin).json().getAsJsonObject();
            assertEquals("127.0.0.1", parameters.get("api-host").getAsString());
            assertEquals(cluster.monitorPort, parameters.get("api-port").getAsInt());

            // Host, port and base path are written into the page as JavaScript variables.
            String page = console.get("/api/project/pm/monitor/", admin).body;
            assertTrue(page.contains("var host = \"127.0.0.1\";") && page.contains("var port = \"" + cluster.monitorPort + "\";"), page);
            assertTrue(page.contains("var base = \"/api/project/pm/monitor/\";") && page.contains("INDEXIMA_NEXT_HOST"));

            // With a host list, the page for the first host links to the next index, /zk/1/, whose
            // page uses zk2.
            String first = console.get("/api/project/zk/monitor/", admin).body;
            assertTrue(first.contains("var host = \"zk1\";") && first.contains("\"/api/project/zk/1/monitor/\""), first);
            assertTrue(console.get("/api/project/zk/1/monitor/", admin).body.contains("var host = \"zk2\";"));

            String id = console.get("/api/clusters", admin).json().getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
            String byCluster = console.get("/api/cluster/" + id + "/monitor/", admin).body;
            assertTrue(byCluster.contains("var base = \"/api/cluster/" + id + "/monitor/\";") && byCluster.contains("var port = \"" + cluster.monitorPort + "\";"));
        }
    }

    @Test
    void hostsFromShowMasters() throws Exception {
        try (ClusterStandIn cluster = new ClusterStandIn("ck");
             Console console = new Console(data).with("ZENVATRO_KNOX_HOST_RETRIEVAL", "true").start()) {
            String admin = console.login("admin", Console.ADMIN_PASSWORD);
            console.call("POST", "/api/project", admin, project("knox", "localhost:" + cluster.hivePort + "/PUBLIC", 1));
            JsonObject parameters = console.get("/api/project/knox/parameters", admin).json().getAsJsonObject();
            assertEquals("127.0.0.1", parameters.get("api-host").getAsString());
            assertEquals(cluster.monitorPort, parameters.get("api-port").getAsInt());
        }
    }
}
