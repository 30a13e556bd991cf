package com.zenvatro;

import java.util.stream.Stream;

/**
 * The cluster stand-in of stubs/ in a process of its own, with a table PUBLIC.SALES of three rows.
 */
public class ClusterStandIn extends StandIn {

    public static final String USER = "hive";
    public static final String PASSWORD = "hivepw";

    public final int monitorPort;
    public final int hivePort;
    public final String apiKey;

    public ClusterStandIn(String apiKey, String... extraArgs) throws Exception {
        // The ports are picked here and handed to the private constructor, so the same two values
        // reach both the super call, which must come first, and the fields.
        this(apiKey, Console.freePort(), Console.freePort(), extraArgs);
    }

    private ClusterStandIn(String apiKey, int monitorPort, int hivePort, String... extraArgs) throws Exception {
        super("127.0.0.1", monitorPort, "standin.ClusterServer", Stream.concat(Stream.of("--monitor-port", String.valueOf(monitorPort),
                "--hive-port", String.valueOf(hivePort), "--api-key", apiKey, "--user", USER + ":" + PASSWORD,
                "--sql", "CREATE TABLE PUBLIC.SALES(ID INT PRIMARY KEY, AMOUNT INT)",
                "--sql", "INSERT INTO PUBLIC.SALES VALUES (1, 10), (2, 20), (3, 30)"), Stream.of(extraArgs)).toArray(String[]::new));
        this.apiKey = apiKey;
        this.monitorPort = monitorPort;
        this.hivePort = hivePort;
    }
}
