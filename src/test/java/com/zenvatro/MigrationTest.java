/*
 * Writes a legacy project to disk before the first start, a .connection.json beside a query folder
 * holding q1.json, and checks that the console shows it as one cluster, one connection and one
 * workbook with a folder and a sheet. The same checks run before and after a restart, so a second
 * start must not import the project again. The migration.lock file in projects is asserted at the
 * end.
 */
package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationTest {

    @TempDir
    Path data;

    @Test
    void projectsBecomeClustersConnectionsAndWorkbooksOnce() throws Exception {
        try (ClusterStandIn cluster = new ClusterStandIn("ck")) {
            // Creates projects/project/old/query; resolveSibling puts .connection.json in
            // projects/project/old, next to query.
            Path project = Files.createDirectories(data.resolve("projects/project/old/query"));
            Files.writeString(project.resolveSibling(".connection.json"), "{\"name\":\"old\",\"indexima_jdbc\":\"127.0.0.1:"
                    + cluster.hivePort + "/PUBLIC\",\"indexima_user\":\"hive\",\"indexima_pass\":\"hivepw\",\"indexima_port_logs\":"
                    + cluster.monitorPort + ",\"indexima_project_creator\":\"admin\"}");
            Files.writeString(project.resolve("q1.json"), "{\"project\":\"old\",\"name\":\"q1\",\"hiveQL\":\"select sum(amount) from sales\"}");

            try (Console console = new Console(data).start()) {
                String admin = console.login("admin", Console.ADMIN_PASSWORD);
                // Pass 0 checks the first start; pass 1 runs after a restart, and counts of
                // exactly one cluster, connection and workbook show nothing was imported twice.
                for (int start = 0; start < 2; start++) {
                    JsonArray clusters = console.get("/api/clusters", admin).json().getAsJsonArray();
                    assertEquals(1, clusters.size());
                    JsonObject migrated = clusters.get(0).getAsJsonObject();
                    assertEquals("old", migrated.get("name").getAsString());
                    assertEquals(cluster.hivePort, migrated.get("hivePort").getAsInt());

                    JsonArray connections = console.get("/api/v1/connections", admin).json().getAsJsonArray();
                    assertEquals(1, connections.size());
                    String connection = connections.get(0).getAsJsonObject().get("id").getAsString();
                    // A real query through the migrated connection shows the stored host, port and
                    // credentials work.
                    assertTrue(console.call("POST", "/api/query", admin, Map.of("query", "select sum(amount) from sales"),
                            "ConnectionId", connection).body.contains("[[60]]"));

                    JsonArray workbooks = console.get("/api/v1/workbooks", admin).json().getAsJsonArray();
                    assertEquals(1, workbooks.size());
                    JsonObject workbook = workbooks.get(0).getAsJsonObject();
                    assertEquals("old", workbook.get("name").getAsString());
                    // Folders and sheets are maps with keys the test doesn't know, so the first
                    // entry is taken.
                    JsonObject folder = workbook.getAsJsonObject("root").getAsJsonObject("folders").entrySet().iterator().next()
                            .getValue().getAsJsonObject();
                    assertEquals("old", folder.get("name").getAsString());
                    assertEquals("q1", folder.getAsJsonObject("sheets").entrySet().iterator().next().getValue().getAsString());

                    // Also runs after the last pass, so the lock check follows a second restart.
                    console.restart();
                }
                assertTrue(Files.exists(data.resolve("projects/migration.lock")));
            }
        }
    }
}
