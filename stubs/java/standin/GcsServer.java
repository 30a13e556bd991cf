/*
 * Stand-in for Google Cloud Storage, which no served package runs. Over HTTPS it answers the JSON
 * API calls that the console's GSFile makes through the google-cloud-storage client (list with a
 * prefix and a delimiter, object metadata, download, resumable upload, delete), keeping objects
 * in a folder of its own, one file per object, and the OAuth2 token request (POST /token) of the
 * service-account key file it is started with, the one GOOGLE_APPLICATION_CREDENTIALS names: a
 * token is handed out only for a JWT-bearer assertion signed by that key, and storage calls
 * without such a token are answered 401. storage.googleapis.com and the key's token host are
 * pointed at this stand-in's loopback address with a JVM hosts file (-Djdk.net.hosts.file), and
 * its certificate is trusted with -Djavax.net.ssl.trustStore.
 *
 * java -cp "target/zenvatro-console.jar:target/lib/*" standin.GcsServer --host 127.0.0.9 --port 443 \
 *      --keystore gcs.p12 --password changeit --dir /tmp/gcs --credentials service-account.json
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.CRC32C;

public class GcsServer {

    private static final Gson GSON = new Gson();

    private final Path root;
    private final String base;
    /** open resumable uploads: id to bucket, object name and the bytes received */
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** the service account's address and public key, and the tokens handed out */
    private final String clientEmail;
    private final PublicKey accountKey;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private static class Upload {
        final String bucket;
        final String name;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Upload(String bucket, String name) {
            this.bucket = bucket;
            this.name = name;
        }
    }

    GcsServer(Path root, String base, Path credentials) throws Exception {
        this.root = root;
        this.base = base;
        JsonObject account = GSON.fromJson(Files.readString(credentials), JsonObject.class);
        this.clientEmail = account.get("client_email").getAsString();
        String pem = account.get("private_key").getAsString().replaceAll("-----[A-Z ]+-----|\\s", "");
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        this.accountKey = rsa.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.9";
        int port = 443;
        String keystore = null;
        String password = "";
        Path dir = Path.of("gcs-data");
        Path credentials = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host": host = args[i + 1]; break;
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--keystore": keystore = args[i + 1]; break;
                case "--password": password = args[i + 1]; break;
                case "--dir": dir = Path.of(args[i + 1]); break;
                case "--credentials": credentials = Path.of(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Files.createDirectories(dir);
        if (credentials == null) {
            throw new IllegalArgumentException("--credentials names the service-account key file");
        }
        GcsServer gcs = new GcsServer(dir, "https://storage.googleapis.com" + (port == 443 ? "" : ":" + port), credentials);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(AzureAdServer.sslContext(keystore, password)));
        server.createContext("/", exchange -> {
            try {
                gcs.handle(exchange);
            } catch (RuntimeException e) {
                AzureAdServer.send(exchange, 500, error(500, e.toString()));
            }
        });
        server.start();
        System.out.println("Google Cloud Storage stand-in on https://" + host + ":" + port + ", objects in " + dir);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        // Query parameters other than prefix, delimiter, alt, name and upload_id are ignored, so
        // preconditions such as ifGenerationMatch never fail here, while Cloud Storage answers 412
        // when one does not hold.
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(method) && "/token".equals(exchange.getRequestURI().getPath())) {
            Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || !signedByAccount(form.get("assertion"))) {
                AzureAdServer.send(exchange, 400, Map.of("error", "invalid_grant"));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            AzureAdServer.send(exchange, 200, Map.of("access_token", token, "expires_in", 3600, "token_type", "Bearer"));
            return;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring("Bearer ".length()))) {
            AzureAdServer.send(exchange, 401, error(401, "Anonymous caller does not have storage access"));
            return;
        }
        // [, (upload|download)?, storage, v1, b, bucket, o, object?]
        int at = path.length > 1 && ("upload".equals(path[1]) || "download".equals(path[1])) ? 2 : 1;
        if (path.length < at + 5 || !"storage".equals(path[at]) || !"b".equals(path[at + 2]) || !"o".equals(path[at + 4])) {
            AzureAdServer.send(exchange, 404, error(404, "unknown route"));
            return;
        }
        String bucket = decode(path[at + 3]);
        String name = path.length > at + 5 ? decode(path[at + 5]) : null;
        if (at == 2 && "upload".equals(path[1])) {
            upload(exchange, bucket, query);
        } else if (name == null) {
            list(exchange, bucket, query);
        } else if ("DELETE".equals(method)) {
            boolean deleted = Files.deleteIfExists(file(bucket, name));
            if (deleted) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            } else {
                AzureAdServer.send(exchange, 404, error(404, "No such object: " + bucket + "/" + name));
            }
        } else if (!Files.exists(file(bucket, name))) {
            AzureAdServer.send(exchange, 404, error(404, "No such object: " + bucket + "/" + name));
        } else if ("media".equals(query.get("alt"))) {
            download(exchange, bucket, name);
        } else {
            AzureAdServer.send(exchange, 200, metadata(bucket, name));
        }
    }

    /**
     * An RS256 JWT whose signature the service account's key checks and whose issuer is that
     * account.
     */
    private boolean signedByAccount(String assertion) {
        String[] parts = assertion == null ? new String[0] : assertion.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(accountKey);
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            JsonObject claims = GSON.fromJson(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8), JsonObject.class);
            // Only the signature and the iss claim are checked here, while Google's token endpoint
            // also refuses an assertion whose exp has passed or whose aud is not its token URL.
            return signature.verify(Base64.getUrlDecoder().decode(parts[2])) && claims.has("iss")
                    && clientEmail.equals(claims.get("iss").getAsString());
        } catch (Exception e) {
            return false;
        }
    }

    private Path file(String bucket, String name) {
        return root.resolve(URLEncoder.encode(bucket, StandardCharsets.UTF_8)).resolve(URLEncoder.encode(name, StandardCharsets.UTF_8));
    }

    private void list(HttpExchange exchange, String bucket, Map<String, String> query) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.get("delimiter");
        List<Object> items = new ArrayList<>();
        TreeSet<String> prefixes = new TreeSet<>();
        Path folder = root.resolve(URLEncoder.encode(bucket, StandardCharsets.UTF_8));
        TreeSet<String> names = new TreeSet<>();
        // A bucket with no folder lists as empty here, where Cloud Storage answers 404 for a
        // bucket that does not exist.
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                files.forEach(f -> names.add(URLDecoder.decode(f.getFileName().toString(), StandardCharsets.UTF_8)));
            }
        }
        for (String name : names) {
            if (!name.startsWith(prefix)) {
                continue;
            }
            int cut = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
            if (cut >= 0 && cut + delimiter.length() < name.length()) {
                prefixes.add(name.substring(0, cut + delimiter.length()));
            } else {
                items.add(metadata(bucket, name));
            }
        }
        // All matching names come back in one response: maxResults and pageToken are ignored and
        // no nextPageToken is set, while Cloud Storage splits long listings into pages.
        Map<String, Object> body = new HashMap<>(Map.of("kind", "storage#objects", "items", items));
        if (!prefixes.isEmpty()) {
            body.put("prefixes", prefixes);
        }
        AzureAdServer.send(exchange, 200, body);
    }

    private Map<String, Object> metadata(String bucket, String name) throws IOException {
        Path file = file(bucket, name);
        byte[] content = Files.readAllBytes(file);
        long modified = Files.getLastModifiedTime(file).toMillis();
        CRC32C crc = new CRC32C();
        crc.update(content);
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("kind", "storage#object");
        metadata.put("id", bucket + "/" + name + "/" + modified);
        metadata.put("name", name);
        metadata.put("bucket", bucket);
        // The generation is the file's last-modified time in milliseconds, and timeCreated moves
        // with every rewrite, while Cloud Storage gives each write its own generation and keeps
        // the creation time.
        metadata.put("generation", String.valueOf(modified));
        // metageneration stays 1 and the content type sent at upload is dropped, so every object
        // reports application/octet-stream; Cloud Storage counts metadata changes and returns the
        // type the object was stored with.
        metadata.put("metageneration", "1");
        metadata.put("contentType", "application/octet-stream");
        metadata.put("size", String.valueOf(content.length));
        metadata.put("timeCreated", Instant.ofEpochMilli(modified).toString());
        metadata.put("updated", Instant.ofEpochMilli(modified).toString());
        metadata.put("crc32c", Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array()));
        try {
            metadata.put("md5Hash", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(content)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return metadata;
    }

    /**
     * The object's bytes, from the start of a "Range: bytes=N-" header when there is one.
     */
    private void download(HttpExchange exchange, String bucket, String name) throws IOException {
        byte[] content = Files.readAllBytes(file(bucket, name));
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0;
        if (range != null && range.startsWith("bytes=")) {
            // Only the start of the range is read, so bytes=N-M still returns everything from N to
            // the end, and a suffix range such as bytes=-N fails to parse and is answered 500 by
            // the handler in main; Cloud Storage honours both forms.
            start = Integer.parseInt(range.substring("bytes=".length()).split("-")[0]);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().add("x-goog-generation", String.valueOf(metadata(bucket, name).get("generation")));
        if (start > 0 && start >= content.length) {
            exchange.sendResponseHeaders(416, -1);
            exchange.close();
            return;
        }
        if (start > 0) {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (content.length - 1) + "/" + content.length);
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, content.length - start == 0 ? -1 : content.length - start);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content, start, content.length - start);
        }
    }

    /**
     * Resumable upload: the POST opens a session whose address goes back in Location; each PUT
     * adds the bytes of its Content-Range, and the one that gives the total size completes it.
     */
    private void upload(HttpExchange exchange, String bucket, Map<String, String> query) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonObject metadata = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            String name = metadata != null && metadata.has("name") ? metadata.get("name").getAsString() : query.get("name");
            String id = UUID.randomUUID().toString();
            uploads.put(id, new Upload(bucket, name));
            exchange.getResponseHeaders().add("Location", base + "/upload/storage/v1/b/" + URLEncoder.encode(bucket, StandardCharsets.UTF_8)
                    + "/o?uploadType=resumable&upload_id=" + id);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        Upload upload = uploads.get(query.get("upload_id"));
        if (upload == null) {
            AzureAdServer.send(exchange, 404, error(404, "No such upload"));
            return;
        }
        upload.bytes.write(body);
        String range = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range"));
        String total = range.substring(range.lastIndexOf('/') + 1);
        if (!"*".equals(total) && Long.parseLong(total) == upload.bytes.size()) {
            uploads.remove(query.get("upload_id"));
            Files.createDirectories(file(upload.bucket, upload.name).getParent());
            Files.write(file(upload.bucket, upload.name), upload.bytes.toByteArray());
            AzureAdServer.send(exchange, 200, metadata(upload.bucket, upload.name));
            return;
        }
        if (upload.bytes.size() > 0) {
            exchange.getResponseHeaders().add("Range", "bytes=0-" + (upload.bytes.size() - 1));
        }
        exchange.sendResponseHeaders(308, -1);
        exchange.close();
    }

    private static Map<String, Object> error(int code, String message) {
        return Map.of("error", Map.of("code", code, "message", message));
    }

    private static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return query;
    }
}
