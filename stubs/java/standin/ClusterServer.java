/*
 * Stand-in for an analytics cluster, which can't be had here. One program serves:
 * - the monitor HTTP API (GET /api/get/version, /api/get/queries, /api/get/nodes/status) on the
 *   monitor port; every route but version needs the "Digest" Authorization header made with its
 *   API key, or the session cookie it set after such a call, and answers 401 otherwise;
 * - SQL over H2's TCP server on the Hive port, on an in-memory database that it keeps open, with
 *   the users it was started with. The stub driver io.galactica.jdbc.Driver connects to it.
 *
 * java -cp "target/zenvatro-console.jar:target/lib/*" standin.ClusterServer \
 *      [--host 127.0.0.1] [--monitor-port 9999] [--hive-port 10000] --api-key KEY \
 *      [--user name:password]... [--sql "statement"]...
 * A user without ":password" (such as a Kerberos principal) gets an empty password.
 */
package standin;

import com.google.gson.Gson;

import io.galactica.digest.Digest;
import io.galactica.jdbc.Driver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ClusterServer extends AbstractHandler {

    private static final String COOKIE = "MONITOR_SESSION";

    private final String host;
    private final int hivePort;
    private final String apiKey;
    private final Connection database;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    ClusterServer(String host, int hivePort, String apiKey, Connection database) {
        this.host = host;
        this.hivePort = hivePort;
        this.apiKey = apiKey;
        this.database = database;
    }

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int monitorPort = 9999;
        int hivePort = 10000;
        String apiKey = "";
        List<String> users = new ArrayList<>();
        List<String> sql = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host": host = args[i + 1]; break;
                case "--monitor-port": monitorPort = Integer.parseInt(args[i + 1]); break;
                case "--hive-port": hivePort = Integer.parseInt(args[i + 1]); break;
                case "--api-key": apiKey = args[i + 1]; break;
                case "--user": users.add(args[i + 1]); break;
                case "--sql": sql.add(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }

        Connection database = DriverManager.getConnection("jdbc:h2:mem:" + Driver.DATABASE, "sa", "");
        try (Statement statement = database.createStatement()) {
            statement.execute("CREATE SCHEMA CLUSTER");
            statement.execute("CREATE TABLE CLUSTER.MASTERS(HOST VARCHAR, PORT INT)");
        }
        try (PreparedStatement masters = database.prepareStatement("INSERT INTO CLUSTER.MASTERS VALUES (?, ?)")) {
            masters.setString(1, host);
            masters.setInt(2, monitorPort);
            masters.execute();
        }
        for (String user : users) {
            createUser(database, user);
        }
        try (Statement statement = database.createStatement()) {
            for (String s : sql) {
                statement.execute(s);
            }
        }
        org.h2.tools.Server.createTcpServer("-tcpPort", String.valueOf(hivePort), "-tcpAllowOthers").start();

        Server monitor = new Server();
        ServerConnector connector = new ServerConnector(monitor);
        connector.setHost(host);
        connector.setPort(monitorPort);
        monitor.addConnector(connector);
        monitor.setHandler(new ClusterServer(host, hivePort, apiKey, database));
        monitor.start();
        System.out.println("cluster stand-in: monitor on " + host + ":" + monitorPort + ", SQL on " + hivePort);
    }

    /**
     * H2 keeps user names in upper case; the password is given as a parameter.
     */
    private static void createUser(Connection database, String user) throws SQLException {
        int colon = user.indexOf(':');
        String name = (colon < 0 ? user : user.substring(0, colon)).toUpperCase().replace("\"", "\"\"");
        try (PreparedStatement create = database.prepareStatement("CREATE USER \"" + name + "\" PASSWORD ? ADMIN")) {
            create.setString(1, colon < 0 ? "" : user.substring(colon + 1));
            create.execute();
        }
    }

    @Override
    public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        base.setHandled(true);
        String route = target.startsWith("/api/get/") ? target.substring("/api/get/".length()) : target;
        try {
            if ("version".equals(route)) {
                send(response, 200, Map.of("version", "stand-in"));
            } else if (!authenticated(request, response)) {
                send(response, 401, Map.of("error", "invalid digest"));
            } else if ("queries".equals(route)) {
                send(response, 200, Map.of("queries", queries()));
            } else if ("nodes/status".equals(route)) {
                send(response, 200, Map.of("nodes", List.of(Map.of("host", host, "port", hivePort, "status", "RUNNING"))));
            } else {
                send(response, 404, Map.of("error", "unknown route " + route));
            }
        } catch (SQLException | RuntimeException e) {
            send(response, 500, Map.of("error", String.valueOf(e)));
        }
    }

    /**
     * A digest made with the API key opens a session, whose cookie is answered back.
     */
    private boolean authenticated(HttpServletRequest request, HttpServletResponse response) {
        String cookies = String.valueOf(request.getHeader("Cookie"));
        for (String cookie : cookies.split(";")) {
            if (sessions.contains(cookie.trim())) {
                return true;
            }
        }
        String authorization = request.getHeader("Authorization");
        if (authorization == null || !authorization.startsWith("Digest ") || !authorization.contains(":")) {
            return false;
        }
        String digest = authorization.substring("Digest ".length());
        if (!Digest.generate(digest.substring(0, digest.lastIndexOf(':')), apiKey).equals(digest)) {
            return false;
        }
        String session = COOKIE + "=" + UUID.randomUUID();
        sessions.add(session);
        response.addHeader("Set-Cookie", session + "; Path=/");
        return true;
    }

    /**
     * The statements the SQL server is running, from H2's sessions.
     */
    private List<Map<String, Object>> queries() throws SQLException {
        List<Map<String, Object>> queries = new ArrayList<>();
        synchronized (database) {
            try (Statement statement = database.createStatement();
                 ResultSet sessions = statement.executeQuery("SELECT USER_NAME, EXECUTING_STATEMENT, SESSION_START"
                         + " FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID <> SESSION_ID()"
                         + " AND EXECUTING_STATEMENT IS NOT NULL")) {
                while (sessions.next()) {
                    queries.add(Map.of("user", sessions.getString(1), "query", sessions.getString(2),
                            "start", sessions.getString(3)));
                }
            }
        }
        return queries;
    }

    /**
     * Answers chunked, as the headers are sent before the body.
     */
    private static void send(HttpServletResponse response, int status, Object body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.flushBuffer();
        response.getOutputStream().write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
