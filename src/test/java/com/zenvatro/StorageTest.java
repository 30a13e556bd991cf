package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    static final String BUCKET = "zenvatro-bucket";

    @TempDir
    Path data;

    /**
     * A user, a project with a named query and a workbook are found again after a restart.
     */
    private static void roundTrip(Console console) throws Exception {
        console.start();
        String admin = console.login("admin", Console.ADMIN_PASSWORD);
        assertEquals(201, console.call("POST", "/api/user", admin, Map.of("name", "bob", "password", "pw")).status);
        assertEquals(201, console.call("POST", "/api/project", admin, Map.of("name", "p1", "indexima_jdbc", "127.0.0.1:10000/default")).status);
        assertEquals(201, console.call("POST", "/api/namedquery", admin, Map.of("project", "p1", "name", "q1", "query", "select 1")).status);
        String workbook = console.call("POST", "/api/v1/workbooks", admin, Map.of("name", "wb", "shared", true)).json().getAsString();

        console.restart();
        String bob = console.login("bob", "pw");
        assertEquals("[{\"project\":\"p1\",\"name\":\"q1\",\"query\":\"select 1\"}]", console.get("/api/namedquery/p1", bob).body);
        assertEquals("wb", console.get("/api/v1/workbooks/" + workbook, bob).json().getAsJsonObject().get("name").getAsString());
        assertTrue(console.get("/api/users", admin).body.contains("bob"));
    }

    @Test
    void dataInS3() throws Exception {
        Path keystore = Tls.keystore(data, "s3", "s3.amazonaws.com", BUCKET + ".s3.amazonaws.com");
        Path objects = Files.createDirectories(data.resolve("s3"));
        Process s3rver = new ProcessBuilder("node", Path.of("stubs/s3/node_modules/s3rver/bin/s3rver.js").toAbsolutePath().toString(),
                "-d", objects.toString(), "-a", "127.0.0.8", "-p", "443", "--silent", "--key", Tls.privateKeyPem(keystore, "s3").toString(),
                "--cert", data.resolve("s3.crt").toString(), "--configure-bucket", BUCKET)
                .redirectErrorStream(true).redirectOutput(data.resolve("s3rver.log").toFile()).start();
        try (Console console = new Console(data.resolve("console")).with("ZENVATRO_STORE", "S3").with("ZENVATRO_BUCKET", BUCKET)
                .with("ZENVATRO_DATA", "zenvatro").with("AWS_ACCESS_KEY_ID", "S3RVER").with("AWS_SECRET_ACCESS_KEY", "S3RVER")
                .with("AWS_REGION", "us-east-1")) {
            Console.awaitPort("127.0.0.8", 443, s3rver);
            Tls.jvmOptions(data, "127.0.0.8 s3.amazonaws.com", "127.0.0.8 " + BUCKET + ".s3.amazonaws.com").forEach(console::jvm);
            roundTrip(console);
            assertTrue(Files.walk(objects).anyMatch(p -> p.toString().contains("projects/user/bob.json")));
        } finally {
            s3rver.destroy();
        }
    }

    @Test
    void dataInGoogleCloudStorage() throws Exception {
        Path keystore = Tls.keystore(data, "gcs", "storage.googleapis.com", "oauth2.googleapis.com");
        JsonObject key = new JsonObject();
        key.addProperty("type", "service_account");
        key.addProperty("project_id", "zenvatro-test");
        key.addProperty("private_key_id", "stand-in");
        key.addProperty("private_key", Files.readString(Tls.privateKeyPem(keystore, "gcs")));
        key.addProperty("client_email", "console@zenvatro-test.iam.gserviceaccount.com");
        key.addProperty("client_id", "1");
        key.addProperty("token_uri", "https://oauth2.googleapis.com/token");
        Path credentials = Files.writeString(data.resolve("service-account.json"), key.toString());
        Path objects = data.resolve("gcs");
        try (StandIn gcs = new StandIn("127.0.0.9", 443, "standin.GcsServer", "--host", "127.0.0.9", "--port", "443",
                "--keystore", keystore.toString(), "--password", Tls.PASSWORD, "--dir", objects.toString(), "--credentials", credentials.toString());
             Console console = new Console(data.resolve("console")).with("ZENVATRO_STORE", "GS").with("ZENVATRO_BUCKET", BUCKET)
                     .with("ZENVATRO_DATA", "gs://" + BUCKET + "/zenvatro").with("GOOGLE_APPLICATION_CREDENTIALS", credentials.toString())) {
            Tls.jvmOptions(data, "127.0.0.9 storage.googleapis.com", "127.0.0.9 oauth2.googleapis.com").forEach(console::jvm);
            roundTrip(console);
            // deleting project p keeps project p1
            String admin = console.login("admin", Console.ADMIN_PASSWORD);
            assertEquals(201, console.call("POST", "/api/project", admin, Map.of("name", "p", "indexima_jdbc", "127.0.0.1:10000/default")).status);
            assertEquals(204, console.call("DELETE", "/api/project/p", admin, null).status);
            List<String> names;
            try (Stream<Path> files = Files.list(objects.resolve(BUCKET))) {
                names = files.map(p -> p.getFileName().toString()).toList();
            }
            assertTrue(names.contains("zenvatro%2Fprojects%2Fuser%2Fbob.json"), names.toString());
            assertTrue(names.contains("zenvatro%2Fprojects%2Fproject%2Fp1%2Fquery%2Fq1.json"), names.toString());
        }
    }
}
