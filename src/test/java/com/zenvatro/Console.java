/*
 * Starts the console as a separate JVM running com.zenvatro.Zenvatro on the test classpath,
 * configures it only through environment variables, and talks to it over plain HTTP. The port and
 * data directory are fixed at construction. with, withMainCluster and jvm must be called before
 * start, because java builds the command line and environment from the state at that moment. start
 * waits for the port and then for a log line. call sends requests and unzips gzip bodies into a
 * Response, and close or restart stop the process.
 */
package com.zenvatro;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * The console started as the README starts it, in a process of its own, and called over HTTP.
 */
public class Console implements AutoCloseable {

    public static final String ADMIN_PASSWORD = "secret";
    public static final String API_KEY = "stop-key";

    /**
     * Redirects are not followed, so tests can assert a 302 status and its Location header
     * themselves; the client is shared by every Console instance.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    public final Path data;
    public final int port;
    /**
     * Copied into each launched process, the stop command included; entries added after start take
     * effect only at the next start or restart.
     */
    public final Map<String, String> env = new HashMap<>();
    private final List<String> jvmOptions = new ArrayList<>();
    private Process process;

    public Console(Path data) {
        this.data = data;
        // Picked once, so restart binds the same port and url() keeps pointing at it.
        this.port = freePort();
        env.put("ZENVATRO_DATA", data.toString());
        env.put("ZENVATRO_HOST", "127.0.0.1");
        env.put("ZENVATRO_WEB_PORT", String.valueOf(port));
        env.put("ZENVATRO_ADMIN", "admin");
        env.put("ZENVATRO_DEFAULT_PASS", ADMIN_PASSWORD);
        env.put("MONITOR_API_KEY", API_KEY);
    }

    public Console with(String name, String value) {
        env.put(name, value);
        return this;
    }

    /**
     * The main cluster and its default connection, from the environment.
     */
    public Console withMainCluster(ClusterStandIn cluster) {
        return with("MAIN_CLUSTER_NAME", "main").with("MAIN_CLUSTER_IP", "127.0.0.1")
                .with("MAIN_CLUSTER_PORT", String.valueOf(cluster.monitorPort)).with("MAIN_CLUSTER_API_KEY", cluster.apiKey)
                .with("MAIN_CONNECTION_IP", "127.0.0.1").with("MAIN_CONNECTION_PORT", String.valueOf(cluster.hivePort))
                .with("MAIN_CONNECTION_USER", ClusterStandIn.USER).with("MAIN_CONNECTION_PASSWORD", ClusterStandIn.PASSWORD);
    }

    public Console jvm(String option) {
        jvmOptions.add(option);
        return this;
    }

    /**
     * Binding port 0 lets the OS choose an unused port; the socket is closed before returning so
     * the console can bind the same number.
     */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Console start() throws Exception {
        // Standard output and error, merged in java, go to console.log, which log() and the
        // startup wait read; redirecting to a file truncates it, so each start or restart begins
        // an empty log.
        process = java(List.of()).redirectOutput(data.resolve("console.log").toFile()).start();
        awaitPort(port, process);
        // Jetty listens before the routes are registered; the browser line is logged after the last
        while (process.isAlive() && !log().contains("Launching browser at startup is disable")) {
            Thread.sleep(100);
        }
        return this;
    }

    /**
     * Runs "Zenvatro --stop" with the given key and waits for it.
     */
    public void sendStop(String key) throws Exception {
        // Same main class with --stop; the key overrides MONITOR_API_KEY for this process only, so
        // a test can send a wrong key while the console keeps the right one.
        ProcessBuilder stop = java(List.of("--stop")).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        stop.environment().put("MONITOR_API_KEY", key);
        // Waits up to 60 seconds for the stop command itself; whether the console exits is checked
        // separately with awaitExit.
        stop.start().waitFor(60, TimeUnit.SECONDS);
    }

    public boolean awaitExit(int seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    /**
     * Same port, data directory and environment, so only state the console persisted survives.
     */
    public Console restart() throws Exception {
        close();
        return start();
    }

    /**
     * Under Surefire the test classpath is in surefire.test.class.path; otherwise the current
     * JVM's class path is used.
     */
    public static String classpath() {
        return System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    }

    private ProcessBuilder java(List<String> args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", classpath(), "com.zenvatro.Zenvatro"));
        command.addAll(args);
        // Created before launch because the log file redirect needs its parent directory to exist.
        Files.createDirectories(data);
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().putAll(env);
        return builder;
    }

    public static void awaitPort(int port, Process process) throws Exception {
        awaitPort("127.0.0.1", port, process);
    }

    /**
     * Tries a TCP connect every 200 ms for up to 60 seconds; if the process has died it fails at
     * once with the exit value, and a null process skips that check for servers not started here.
     */
    public static void awaitPort(String host, int port, Process process) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            if (process != null && !process.isAlive()) {
                throw new IllegalStateException("process ended with " + process.exitValue());
            }
            try (Socket ignored = new Socket(host, port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("nothing listens on " + port);
    }

    public String log() throws IOException {
        return Files.readString(data.resolve("console.log"));
    }

    @Override
    public void close() throws Exception {
        // destroy asks the child JVM to end normally so it can run its shutdown hooks, then waits
        // up to 30 seconds.
        if (process != null && process.isAlive()) {
            process.destroy();
            process.waitFor(30, TimeUnit.SECONDS);
        }
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port + path;
    }

    public Response call(String method, String path, String token, Object body, String... headers) throws Exception {
        // A null body sends nothing, a String is sent as given, any other object goes through
        // Gson, e.g. Map.of("name", "bob") becomes {"name":"bob"}.
        String json = body == null ? "" : body instanceof String ? (String) body : new Gson().toJson(body);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
                .method(method, json.isEmpty() ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json").header("Accept-Encoding", "gzip");
        if (token != null) {
            request.header("Authorization", token);
        }
        // Extra headers come as name, value pairs, e.g. "ConnectionId", id; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        HttpResponse<byte[]> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        byte[] bytes = response.body();
        // Zero-length bodies are skipped since they have no gzip header to read.
        if (response.headers().firstValue("Content-Encoding").orElse("").contains("gzip") && bytes.length > 0) {
            bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        }
        return new Response(response.statusCode(), new String(bytes, StandardCharsets.UTF_8), response.headers().map());
    }

    public Response get(String path, String token, String... headers) throws Exception {
        return call("GET", path, token, null, headers);
    }

    /**
     * The returned id is what tests pass as the token to call and get; on failure the console log
     * is added to the message.
     */
    public String login(String user, String password) throws Exception {
        Response response = call("POST", "/api/login", null, Map.of("name", user, "password", password));
        if (response.status != 200) {
            throw new IllegalStateException("login " + user + ": " + response + "\n" + log());
        }
        return response.json().getAsJsonObject().get("id").getAsString();
    }

    public static class Response {
        public final int status;
        public final String body;
        public final Map<String, List<String>> headers;

        Response(int status, String body, Map<String, List<String>> headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        public JsonElement json() {
            return JsonParser.parseString(body);
        }

        /**
         * Matches the name ignoring case and returns its first value, or null.
         */
        public String header(String name) {
            return headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
                    .map(e -> e.getValue().get(0)).findFirst().orElse(null);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
