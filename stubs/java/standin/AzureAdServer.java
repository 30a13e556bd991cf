/*
 * Stand-in for the Azure AD sign-in service, which is not rebuilt here: over HTTPS it answers the
 * OAuth2 password-grant token request (POST /organizations/oauth2/v2.0/token) for the users it is
 * started with, and refuses every other request. The console keeps its URL
 * https://login.microsoftonline.com/organizations: that host name is pointed at this stand-in's
 * loopback address with a JVM hosts file (-Djdk.net.hosts.file) and its certificate is trusted
 * with -Djavax.net.ssl.trustStore.
 *
 * java -cp "target/zenvatro-console.jar:target/lib/*" standin.AzureAdServer --host 127.0.0.7 \
 *      --port 443 --keystore server.p12 --password changeit --client-id APP --user alice:password
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AzureAdServer {

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.7";
        int port = 443;
        String keystore = null;
        String password = "";
        String clientId = "";
        Map<String, String> users = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host": host = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--keystore": keystore = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                case "--client-id": clientId = args[i + 1]; break;
                case "--user": users.put(args[i + 1].split(":", 2)[0], args[i + 1].split(":", 2)[1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, password)));
        String application = clientId;
        server.createContext("/", exchange -> {
            Map<String, String> form = "POST".equals(exchange.getRequestMethod()) ? form(exchange.getRequestBody()) : Map.of();
            boolean granted = "/organizations/oauth2/v2.0/token".equals(exchange.getRequestURI().getPath())
                    && "password".equals(form.get("grant_type")) && application.equals(form.get("client_id"))
                    && form.get("password") != null && form.get("password").equals(users.get(form.get("username")));
            send(exchange, granted ? 200 : 400, granted
                    ? Map.of("token_type", "Bearer", "expires_in", 3600, "access_token", UUID.randomUUID().toString())
                    : Map.of("error", "invalid_grant"));
        });
        server.start();
        System.out.println("Azure AD stand-in on https://" + host + ":" + port);
    }

    /**
     * Key store made for this stand-in, for example with keytool.
     */
    static SSLContext sslContext(String keystore, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static Map<String, String> form(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
