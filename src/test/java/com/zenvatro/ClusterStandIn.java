package com.zenvatro;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The cluster stand-in of stubs/ in a process of its own, with a table PUBLIC.SALES of three rows.
 */
public class ClusterStandIn implements AutoCloseable {

    public static final String USER = "hive";
    public static final String PASSWORD = "hivepw";

    public final int monitorPort = Console.freePort();
    public final int hivePort = Console.freePort();
    public final String apiKey;
    private final Process process;

    public ClusterStandIn(String apiKey, String... extraArgs) throws Exception {
        this.apiKey = apiKey;
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", classpath,
                "standin.ClusterServer", "--monitor-port", String.valueOf(monitorPort), "--hive-port", String.valueOf(hivePort),
                "--api-key", apiKey, "--user", USER + ":" + PASSWORD,
                "--sql", "CREATE TABLE PUBLIC.SALES(ID INT PRIMARY KEY, AMOUNT INT)",
                "--sql", "INSERT INTO PUBLIC.SALES VALUES (1, 10), (2, 20), (3, 30)"));
        command.addAll(List.of(extraArgs));
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Console.awaitPort(monitorPort, process);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor(30, TimeUnit.SECONDS);
    }
}
