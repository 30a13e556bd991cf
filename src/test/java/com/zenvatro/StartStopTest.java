package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

    @TempDir
    Path data;

    @Test
    void stopNeedsTheMonitorKey() throws Exception {
        try (Console console = new Console(data).start()) {
            assertEquals(403, console.get("/api/admin/stop", null, "key", "wrong").status);
            console.sendStop("wrong");
            assertFalse(console.awaitExit(2), "a wrong key must not stop the console");

            console.sendStop(Console.API_KEY);
            assertTrue(console.awaitExit(30), "the console should stop");
            assertTrue(console.log().contains("Stopping Developer Console"));
        }
    }
}
