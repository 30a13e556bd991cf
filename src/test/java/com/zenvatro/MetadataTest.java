package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataTest {

    /**
     * Base path of PUBLIC.SALES, reused for columns, indexes and the download.
     */
    private static final String TABLE = "/api/v1/metadata/schemas/PUBLIC/tables/SALES";

    @TempDir
    Path data;

    @Test
    void metadataAndTableauDataSource() throws Exception {
        try (ClusterStandIn cluster = new ClusterStandIn("ck", "--sql", "CREATE INDEX BY_AMOUNT ON PUBLIC.SALES(AMOUNT)",
                     "--sql", "CREATE SCHEMA \"A`B\"", "--sql", "CREATE TABLE \"A`B\".T(X INT)");
             Console console = new Console(data).withMainCluster(cluster).start()) {
            String admin = console.login("admin", Console.ADMIN_PASSWORD);
            String connection = console.get("/api/v1/connections", admin).json().getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
            // Extra header pair passed to each metadata call below.
            String[] header = {"ConnectionId", connection};

            assertEquals("{\"version\":\"1.0.0\"}", console.get("/api/v1/metadata/version", admin, header).body);
            assertTrue(console.get("/api/v1/metadata/schemas", admin, header).body.contains("\"PUBLIC\""));
            assertEquals("[\"SALES\"]", console.get("/api/v1/metadata/schemas/PUBLIC/tables", admin, header).body);
            // a backtick stays part of the quoted name
            assertEquals("[\"T\"]", console.get("/api/v1/metadata/schemas/A%60B/tables", admin, header).body);
            // Exact comparison, so column order and the empty comment fields must match as
            // serialized.
            assertEquals("[{\"name\":\"ID\",\"type\":\"INTEGER\",\"source\":\"PUBLIC.SALES\",\"comment\":\"\"},"
                    + "{\"name\":\"AMOUNT\",\"type\":\"INTEGER\",\"source\":\"PUBLIC.SALES\",\"comment\":\"\"}]",
                    console.get(TABLE + "/columns", admin, header).body);
            // Only a prefix of each index object is checked, so later fields can change without
            // breaking it.
            assertTrue(console.get(TABLE + "/indexes", admin, header).body
                    .contains("{\"name\":\"BY_AMOUNT\",\"count\":3,\"size\":3,\"keys\":\"AMOUNT\""));
            assertTrue(console.get(TABLE + "/indexes-new", admin, header).body
                    .contains("{\"name\":\"BY_AMOUNT\",\"parts\":[{\"key\":\"column\",\"values\":[\"AMOUNT\"]}"));

            assertEquals("{ \"status\" : true}", console.get("/api/v1/metadata/mode/clusterOnly", null).body);
            assertEquals("{ \"status\" : false}", console.get("/api/v1/metadata/mode/project", null).body);
            assertEquals("{ \"status\" : false}", console.get("/api/v1/metadata/trialversion", null).body);
            assertEquals("{ \"status\" : false}", console.get("/api/v1/metadata/aws/marketplace", null).body);

            Console.Response tds = console.get("/api/connector/tds/PUBLIC/SALES", admin, header);
            // The download name joins the connection id and the table name.
            assertEquals("attachment; filename=tableau_" + connection + "_SALES.tds", tds.header("Content-Disposition"));
            assertTrue(tds.body.contains("server='127.0.0.1' port='" + cluster.hivePort + "' transport-type='1' username='hive'"), tds.body);
            assertTrue(tds.body.contains("table='[PUBLIC].[SALES]'"), tds.body);
        }
    }
}
