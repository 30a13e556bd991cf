package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserTest {

    @TempDir
    Path data;

    @Test
    void usersAreManagedByAdministrators() throws Exception {
        try (Console console = new Console(data).start()) {
            String admin = console.login("admin", Console.ADMIN_PASSWORD);
            assertEquals("true", console.get("/api/user/manage/create", admin).body);

            assertEquals(201, console.call("POST", "/api/user", admin, Map.of("name", "bob", "password", "pw1")).status);
            assertEquals(400, console.call("POST", "/api/user", admin, Map.of("name", "bob", "password", "pw1")).status);
            assertEquals(400, console.call("POST", "/api/user", admin, Map.of("name", "eve", "password", "")).status);
            assertTrue(console.get("/api/users", admin).json().getAsJsonArray().toString().contains("\"bob\""));

            // bob changes his own password, not the administrator's
            String bob = console.login("bob", "pw1");
            assertEquals(200, console.call("PUT", "/api/user", bob, Map.of("name", "bob", "password", "pw1", "newPassword", "pw2")).status);
            assertEquals(400, console.call("PUT", "/api/user", bob, Map.of("name", "admin", "password", "x", "newPassword", "y")).status);
            assertEquals(403, console.call("PUT", "/api/user", bob, Map.of("name", "bob", "password", "pw1", "newPassword", "pw3")).status);
            bob = console.login("bob", "pw2");

            // only an administrator deletes, and the user is signed out
            assertEquals(400, console.call("DELETE", "/api/user/admin", bob, null).status);
            assertEquals(204, console.call("DELETE", "/api/user/bob", admin, null).status);
            assertEquals(401, console.get("/api/users", bob).status);
            assertEquals(403, console.call("POST", "/api/login", null, Map.of("name", "bob", "password", "pw2")).status);

            console.restart();
            assertFalse(console.get("/api/users", admin).body.contains("bob"));
            assertEquals(401, console.get("/api/projects", bob).status);
        }
    }
}
