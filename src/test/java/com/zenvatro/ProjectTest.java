package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectTest {

    @TempDir
    Path data;

    /**
     * indexima_private hides the project from users other than its creator, as the first test
     * checks.
     */
    private static Map<String, Object> project(String name, boolean priv) {
        return Map.of("name", name, "indexima_jdbc", "127.0.0.1:10000/default", "indexima_user", "u",
                "indexima_pass", "pw", "indexima_private", priv);
    }

    @Test
    void projects() throws Exception {
        try (Console console = new Console(data).start()) {
            String admin = console.login("admin", Console.ADMIN_PASSWORD);
            // An ordinary user whose token tests visibility and ownership.
            console.call("POST", "/api/user", admin, Map.of("name", "bob", "password", "pw"));
            String bob = console.login("bob", "pw");

            assertEquals(201, console.call("POST", "/api/project", admin, project("mine", true)).status);
            assertEquals(201, console.call("POST", "/api/project", admin, project("shared", false)).status);
            // "Mine" differs from "mine" only in case, yet is refused.
            assertEquals(400, console.call("POST", "/api/project", admin, project("Mine", false)).status);

            assertEquals(2, console.get("/api/projects", admin).json().getAsJsonArray().size());
            String seenByBob = console.get("/api/projects", bob).body;
            // bob sees the shared project but not admin's private one.
            assertTrue(seenByBob.contains("\"shared\"") && !seenByBob.contains("\"mine\""), seenByBob);

            JsonObject got = console.get("/api/project/mine", admin).json().getAsJsonObject();
            assertEquals("admin", got.get("indexima_project_creator").getAsString());
            // Reads leave the stored password out.
            assertFalse(got.has("indexima_pass"));
            assertEquals(404, console.get("/api/project/none", admin).status);

            // The copy is named shared_duplicated and the caller, bob, becomes its creator.
            assertEquals(201, console.call("POST", "/api/project/shared/duplicate", bob, null).status);
            assertEquals("bob", console.get("/api/project/shared_duplicated", bob).json().getAsJsonObject()
                    .get("indexima_project_creator").getAsString());
            // A second duplicate clashes with the existing copy and is refused, and that copy
            // still belongs to bob.
            assertEquals(400, console.call("POST", "/api/project/shared/duplicate", admin, null).status);
            assertEquals("bob", console.get("/api/project/shared_duplicated", bob).json().getAsJsonObject()
                    .get("indexima_project_creator").getAsString());

            // DELETE answers 204, and the project is gone afterwards.
            assertEquals(204, console.call("DELETE", "/api/project/shared_duplicated", admin, null).status);
            assertEquals(404, console.get("/api/project/shared_duplicated", admin).status);
        }
    }

    @Test
    void namedQueriesFollowARenamedProject() throws Exception {
        try (Console console = new Console(data).start()) {
            String admin = console.login("admin", Console.ADMIN_PASSWORD);
            console.call("POST", "/api/project", admin, project("p1", false));

            assertEquals(201, console.call("POST", "/api/namedquery", admin,
                    Map.of("project", "p1", "name", "q1", "query", "select 1")).status);
            // Q1 clashes with q1 ignoring case.
            assertEquals(400, console.call("POST", "/api/namedquery", admin,
                    Map.of("project", "p1", "name", "Q1", "query", "select 2")).status);
            // A named query for a project that doesn't exist is 404.
            assertEquals(404, console.call("POST", "/api/namedquery", admin,
                    Map.of("project", "none", "name", "q", "query", "select 2")).status);

            // previousName selects the query to rename; the listing then holds only q2 with the
            // new text.
            assertEquals(200, console.call("PUT", "/api/namedquery", admin,
                    Map.of("project", "p1", "previousName", "q1", "name", "q2", "query", "select 2")).status);
            String queries = console.get("/api/namedquery/p1", admin).body;
            assertEquals("[{\"project\":\"p1\",\"name\":\"q2\",\"query\":\"select 2\"}]", queries);

            // Renaming the project moves its named queries to p2, and the restart shows the move
            // is stored.
            assertEquals(200, console.call("PUT", "/api/project/p1", admin, project("p2", false)).status);
            assertEquals(404, console.get("/api/project/p1", admin).status);
            assertTrue(console.get("/api/namedquery/p2", admin).body.contains("\"project\":\"p2\""));
            console.restart();
            assertTrue(console.get("/api/namedquery/p2", admin).body.contains("\"name\":\"q2\""));

            // a query that can't be written under the new name keeps the old project
            Files.createDirectories(data.resolve("projects/project/p3/query/q2.json"));
            // The directory at projects/project/p3/query/q2.json occupies the path the rename must
            // write, so it answers 500.
            assertEquals(500, console.call("PUT", "/api/project/p2", admin, project("p3", false)).status);
            assertTrue(console.get("/api/namedquery/p2", admin).body.contains("\"name\":\"q2\""));
            // After a restart p2 still holds q2, so the kept state is also on disk.
            console.restart();
            assertTrue(console.get("/api/namedquery/p2", admin).body.contains("\"name\":\"q2\""));

            assertEquals(204, console.call("DELETE", "/api/namedquery/p2/q2", admin, null).status);
            // The restart shows the delete was persisted: p2 lists an empty array.
            console.restart();
            assertEquals("[]", console.get("/api/namedquery/p2", admin).body);
        }
    }
}
