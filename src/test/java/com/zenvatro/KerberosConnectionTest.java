package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KerberosConnectionTest {

    @TempDir
    Path data;

    /**
     * Same body shape for the kerberos setting and for the authentication part of a connection.
     */
    private static Map<String, Object> kerberos(String principal, Path keytab) {
        return Map.of("kerberos_user", principal, "kerberos_keytab", keytab.toString());
    }

    @Test
    void connectionsLogInWithTheirKeytab() throws Exception {
        int port = Console.freePort();
        Path kdcDir = data.resolve("kdc");
        String principal = SignOnTest.CLUSTER_PRINCIPAL + "@" + SignOnTest.REALM;
        Path keytab = kdcDir.resolve("hive_localhost.keytab");
        try (StandIn kdc = SignOnTest.kdc(kdcDir, port);
             ClusterStandIn cluster = new ClusterStandIn("ck", "--user", principal);
             Console console = new Console(data.resolve("console")).jvm("-Djava.security.krb5.conf=" + kdcDir.resolve("krb5.conf")).start()) {
            String admin = console.login("admin", Console.ADMIN_PASSWORD);

            // none.keytab is never created, so the setting is refused with 400.
            assertEquals(400, console.call("POST", "/api/configuration/kerberos", admin, kerberos(principal, data.resolve("none.keytab"))).status);
            assertEquals(200, console.call("POST", "/api/configuration/kerberos", admin, kerberos(principal, keytab)).status);
            // The value read back after the restart proves it was persisted, not just held in
            // memory.
            console.restart();
            assertEquals(keytab.toString(), console.get("/api/configuration/kerberos", admin).json().getAsJsonObject()
                    .get("kerberos_keytab").getAsString());

            String clusterId = console.call("POST", "/api/cluster", admin, Map.of("name", "k", "host", "127.0.0.1",
                    "port", cluster.monitorPort, "apiSecretKey", "ck", "hivePort", cluster.hivePort)).json().getAsJsonObject().get("id").getAsString();
            String connection = console.call("POST", "/api/v1/connections", admin, Map.of("target", Map.of("cluster-id", clusterId),
                    "authentication-type", "KERBEROS", "authentication", kerberos(principal, keytab))).json().getAsString();
            // Two queries on one connection, each expected to return [[60]].
            for (int i = 0; i < 2; i++) {
                assertTrue(ConnectionTest.sum(console, admin, connection).contains("[[60]]"));
            }
            // logged in once (NEW), then the login holds (VALID)
            assertEquals(1, console.log().split("Kerberos login of " + principal, -1).length - 1);

            String wrong = console.call("POST", "/api/v1/connections", admin, Map.of("target", Map.of("cluster-id", clusterId),
                    "authentication-type", "KERBEROS", "authentication", kerberos(principal, kdcDir.resolve("HTTP_localhost.keytab")))).json().getAsString();
            // The ConnectionId header routes this query to the connection with the other keytab.
            Console.Response refused = console.call("POST", "/api/query", admin, Map.of("query", "select 1"), "ConnectionId", wrong);
            assertEquals(500, refused.status);
            assertTrue(console.log().contains("Unable to connect to kerberos with principal (" + principal + ")"));
        }
    }
}
