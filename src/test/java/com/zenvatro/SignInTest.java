package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignInTest {

    @TempDir
    Path data;

    @Test
    void defaultAdminSignsInAndItsTokenSurvivesARestart() throws Exception {
        try (Console console = new Console(data).start()) {
            assertEquals(403, console.call("POST", "/api/login", null, Map.of("name", "admin", "password", "wrong")).status);
            String token = console.login("admin", Console.ADMIN_PASSWORD);
            assertEquals(200, console.get("/api/users", token).status);

            console.restart();
            assertEquals(200, console.get("/api/users", token).status);

            assertEquals(204, console.get("/api/logout", token).status);
            assertEquals(401, console.get("/api/users", token).status);
            console.restart();
            assertEquals(401, console.get("/api/users", token).status);
        }
    }

    @Test
    void accessRule() throws Exception {
        try (Console console = new Console(data).start()) {
            assertEquals(401, console.get("/api/users", null).status);
            assertEquals(401, console.get("/api/v1/workbooks", "not-a-token").status);

            Console.Response page = console.get("/some/page", null);
            assertEquals(302, page.status);
            assertTrue(page.header("Location").endsWith("/#/login?redirect=/some/page"), page.header("Location"));

            Console.Response mode = console.get("/api/v1/metadata/mode/cluster", null);
            assertEquals(200, mode.status);
            assertEquals(true, mode.json().getAsJsonObject().get("status").getAsBoolean());
        }
    }
}
