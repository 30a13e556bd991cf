package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryTest {

    @TempDir
    Path data;

    private static Map<String, Object> project(String name, ClusterStandIn cluster) {
        return Map.of("name", name, "indexima_jdbc", "127.0.0.1:" + cluster.hivePort + "/PUBLIC", "indexima_user", ClusterStandIn.USER,
                "indexima_pass", ClusterStandIn.PASSWORD, "indexima_port_logs", cluster.monitorPort);
    }

    /**
     * Sends the SQL with the ConnectionId header and returns the outputs array, one element per
     * statement.
     */
    private static JsonArray run(Console console, String token, String connection, String sql) throws Exception {
        return console.call("POST", "/api/query", token, Map.of("query", sql), "ConnectionId", connection)
                .json().getAsJsonObject().getAsJsonArray("outputs");
    }

    /**
     * The first listed connection, used as the main one set up by withMainCluster.
     */
    private static String mainConnection(Console console, String token) throws Exception {
        return console.get("/api/v1/connections", token).json().getAsJsonArray().get(0).getAsJsonObject().get("id").getAsString();
    }

    @Test
    void sqlRunsOnTheConnectionOrTheProjectNamed() throws Exception {
        // b gets an extra SALES row (4, 40), so its sum is 100 where a's is 60.
        try (ClusterStandIn a = new ClusterStandIn("ka");
             ClusterStandIn b = new ClusterStandIn("kb", "--sql", "INSERT INTO PUBLIC.SALES VALUES (4, 40)");
             Console console = new Console(data).withMainCluster(a).with("ZENVATRO_MAX_RESULT_OUTPUT", "2").start()) {
            String admin = console.login("admin", Console.ADMIN_PASSWORD);

            // the main connection impersonates: each statement carries the user's header line
            JsonArray outputs = run(console, admin, mainConnection(console, admin), "select id from sales order by id; select 'two' as x; select * from nowhere");
            assertEquals(3, outputs.size());
            // The cap keeps [[1],[2]] while realSize is 3, the full row count.
            assertEquals("[[1],[2]]", outputs.get(0).getAsJsonObject().get("results").toString());
            assertEquals(3, outputs.get(0).getAsJsonObject().get("realSize").getAsInt());
            assertEquals("[[\"two\"]]", outputs.get(1).getAsJsonObject().get("results").toString());
            // Timestamps come back as text in yyyy-MM-dd HH:mm:ss form.
            assertEquals("[[\"2024-01-01 15:30:00\"]]", run(console, admin, mainConnection(console, admin),
                    "select timestamp '2024-01-01 15:30:00'").get(0).getAsJsonObject().get("results").toString());
            assertTrue(outputs.get(2).getAsJsonObject().get("error").getAsString().contains("NOWHERE"));
            String statement = "select executing_statement from information_schema.sessions where session_id = session_id()";
            // Reading the session's executing statement shows the text the cluster received: on
            // the main connection it starts with --*USER*admin and a newline.
            assertTrue(run(console, admin, mainConnection(console, admin), statement).toString().contains("[[\"--*USER*admin\\nselect"));

            console.call("POST", "/api/project", admin, project("pa", a));
            console.call("POST", "/api/project", admin, project("pb", b));
            // PROJECT_SUPPORT_ plus a project name runs on that project's JDBC target, hence 60 on
            // a and 100 on b.
            assertEquals("[[60]]", run(console, admin, "PROJECT_SUPPORT_pa", "select sum(amount) from sales").get(0).getAsJsonObject().get("results").toString());
            assertEquals("[[100]]", run(console, admin, "PROJECT_SUPPORT_pb", "select sum(amount) from sales").get(0).getAsJsonObject().get("results").toString());
            // Through a project the statement arrives without the user line.
            assertTrue(run(console, admin, "PROJECT_SUPPORT_pb", statement).toString().contains("[[\"select"));
            // An unknown project is 404 and an empty query 400.
            assertEquals(404, console.call("POST", "/api/query", admin, Map.of("query", "select 1"), "ConnectionId", "PROJECT_SUPPORT_none").status);
            assertEquals(400, console.call("POST", "/api/query", admin, Map.of("query", ""), "ConnectionId", "PROJECT_SUPPORT_pa").status);

            // a private project runs only for its creator
            Map<String, Object> priv = new java.util.HashMap<>(project("pp", a));
            // Map.of is immutable, so the body was copied into a HashMap to add the private flag.
            priv.put("indexima_private", true);
            console.call("POST", "/api/project", admin, priv);
            console.call("POST", "/api/user", admin, Map.of("name", "bob", "password", "pw"));
            // bob logs in inline, and the refusal is checked by its message rather than its
            // status.
            Console.Response refused = console.call("POST", "/api/query", console.login("bob", "pw"), Map.of("query", "select 1"), "ConnectionId", "PROJECT_SUPPORT_pp");
            assertTrue(refused.body.contains("not able to use the project pp"), refused.body);
        }
    }

    /**
     * Runs three statements, the second failing, and returns the final states received on the
     * user's websocket, with the first result.
     */
    private static List<String> runAsync(Console console, ClusterStandIn cluster, List<JsonObject> results) throws Exception {
        // The same token authorizes the REST calls and identifies the user on the websocket query
        // string.
        String admin = console.login("admin", Console.ADMIN_PASSWORD);
        BlockingQueue<JsonObject> messages = new LinkedBlockingQueue<>();
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + console.port + "/api/websocket?token=" + admin), new WebSocket.Listener() {
                    // Fragments of one message build up here until last is true; the queue hands
                    // whole messages from the client's thread to the test thread.
                    private final StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            messages.add(JsonParser.parseString(text.toString()).getAsJsonObject());
                            text.setLength(0);
                        }
                        // Without asking for the next message the WebSocket delivers no more.
                        webSocket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);

        // The websocket is already open, so no state or result message for this submission is
        // missed.
        JsonObject submitted = console.call("POST", "/api/query/async", admin,
                Map.of("query", "select count(*) from sales; select * from nowhere; select 1"),
                "ConnectionId", mainConnection(console, admin)).json().getAsJsonObject();
        assertEquals(3, submitted.getAsJsonArray("queries").size());
        // Every result message must carry this poolId, tying it to this submission.
        String pool = submitted.get("poolId").getAsString();

        List<String> states = new ArrayList<>();
        long end = System.currentTimeMillis() + 30_000;
        // Loops until a state message has arrived with no PENDING or RUNNING entry, or 30 seconds
        // pass; each state message replaces the list, so the last one wins.
        while (System.currentTimeMillis() < end && (states.isEmpty() || states.contains("PENDING") || states.contains("RUNNING"))) {
            // A one-second poll lets the deadline be rechecked regularly.
            JsonObject message = messages.poll(1, TimeUnit.SECONDS);
            if (message == null) {
                continue;
            }
            if ("QUERIES_RESULTS".equals(message.get("msgType").getAsString())) {
                assertEquals(pool, message.getAsJsonObject("data").get("poolId").getAsString());
                results.add(message.getAsJsonObject("data"));
            } else {
                states.clear();
                for (JsonElement state : message.getAsJsonObject("data").getAsJsonArray("states")) {
                    states.add(state.getAsJsonObject().get("status").getAsString());
                }
            }
        }
        // Waits half a second and drains what is left, so result messages sent after the final
        // state message are still collected.
        Thread.sleep(500);
        for (JsonObject message; (message = messages.poll()) != null; ) {
            if ("QUERIES_RESULTS".equals(message.get("msgType").getAsString())) {
                results.add(message.getAsJsonObject("data"));
            }
        }
        // abort drops the socket at once, without a close handshake.
        socket.abort();
        return states;
    }

    @Test
    void asyncSqlStopsOrSkipsOnError() throws Exception {
        try (ClusterStandIn cluster = new ClusterStandIn("ck")) {
            List<JsonObject> results = new ArrayList<>();
            try (Console console = new Console(data).withMainCluster(cluster).start()) {
                // Default mode: after the ERROR the third statement is NOT_EXECUTED, and only the
                // first result, a count of 3, arrives.
                assertEquals(List.of("SUCCESS", "ERROR", "NOT_EXECUTED"), runAsync(console, cluster, results));
                assertEquals(1, results.size());
                assertEquals("[[3]]", results.get(0).get("results").toString());
            }
            results.clear();
            try (Console console = new Console(data).withMainCluster(cluster).with("ZENVATRO_BATCH_REQUESTS_ERROR_MODE", "SKIP").start()) {
                assertEquals(List.of("SUCCESS", "ERROR", "SUCCESS"), runAsync(console, cluster, results));
                assertEquals(2, results.size());
            }
        }
    }
}
