package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkbookTest {

    private static final String WORKBOOKS = "/api/v1/workbooks";

    @TempDir
    Path data;

    @Test
    void workbooksFoldersAndSheets() throws Exception {
        try (Console console = new Console(data).start()) {
            String admin = console.login("admin", Console.ADMIN_PASSWORD);
            console.call("POST", "/api/user", admin, Map.of("name", "bob", "password", "pw"));
            String bob = console.login("bob", "pw");

            String id = console.call("POST", WORKBOOKS, admin, Map.of("name", "wb", "shared", false)).json().getAsString();
            assertEquals("[]", console.get(WORKBOOKS, bob).body);
            assertEquals(200, console.call("PUT", WORKBOOKS + "/" + id, admin, Map.of("name", "renamed", "shared", true)).status);

            String folder = console.call("POST", WORKBOOKS + "/" + id + "/folders", admin,
                    Map.of("folder", Map.of("name", "f1"))).json().getAsString();
            assertEquals(200, console.call("PUT", WORKBOOKS + "/" + id + "/folders/" + folder, admin,
                    Map.of("folder", Map.of("name", "f2"))).status);
            String sheet = console.call("POST", WORKBOOKS + "/" + id + "/sheets", admin,
                    Map.of("folder-base-id", folder, "sheet", Map.of("name", "s1", "query", "select 1"))).json().getAsString();
            assertEquals(200, console.call("PUT", WORKBOOKS + "/" + id + "/sheets/" + sheet, admin,
                    Map.of("name", "s2", "query", "select 2")).status);

            console.restart();
            JsonObject workbook = console.get(WORKBOOKS + "/" + id, bob).json().getAsJsonObject();
            assertEquals("renamed", workbook.get("name").getAsString());
            JsonObject f2 = workbook.getAsJsonObject("root").getAsJsonObject("folders").getAsJsonObject(folder);
            assertEquals("f2", f2.get("name").getAsString());
            assertEquals("s2", f2.getAsJsonObject("sheets").get(sheet).getAsString());
            assertEquals("select 2", console.get(WORKBOOKS + "/" + id + "/sheets/" + sheet, admin).json()
                    .getAsJsonObject().get("query").getAsString());

            assertEquals(200, console.call("DELETE", WORKBOOKS + "/" + id + "/sheets/" + sheet, admin, null).status);
            assertEquals(400, console.get(WORKBOOKS + "/" + id + "/sheets/" + sheet, admin).status);
            assertEquals(200, console.call("DELETE", WORKBOOKS + "/" + id + "/folders/" + folder, admin, null).status);
            assertFalse(console.get(WORKBOOKS + "/" + id, admin).body.contains(folder));
            assertEquals(200, console.call("DELETE", WORKBOOKS + "/" + id, admin, null).status);
            console.restart();
            assertEquals(404, console.get(WORKBOOKS + "/" + id, admin).status);
            assertTrue(console.get(WORKBOOKS, admin).json().getAsJsonArray().isEmpty());
        }
    }
}
