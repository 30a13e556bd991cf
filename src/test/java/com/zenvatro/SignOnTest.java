package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignOnTest {

    static final String REALM = "EXAMPLE.COM";
    static final String SERVICE = "HTTP/localhost";
    static final String CLUSTER_PRINCIPAL = "hive/localhost";

    @TempDir
    Path data;

    private static Map<String, String> credentials(String name, String password) {
        return Map.of("name", name, "password", password);
    }

    /**
     * The KDC stand-in with alice, the console's HTTP service and the cluster's principal.
     */
    static StandIn kdc(Path dir, int port) throws Exception {
        return new StandIn("127.0.0.1", port, "standin.KdcServer", "--dir", dir.toString(), "--port", String.valueOf(port),
                "--user", "alice:alice-pw", "--service", SERVICE, "--service", CLUSTER_PRINCIPAL);
    }

    @Test
    void ldapSignIn() throws Exception {
        int port = Console.freePort();
        try (StandIn ldap = new StandIn("127.0.0.1", port, "standin.LdapServer", "--port", String.valueOf(port),
                "--ldif", Path.of("stubs/ldap/users.ldif").toAbsolutePath().toString());
             Console console = new Console(data).with("ZENVATRO_LOGIN", "LDAP").with("ZENVATRO_LDAP_URL", "ldap://127.0.0.1:" + port)
                     .with("ZENVATRO_LDAP_USER_DN_PATTERN", "uid={0},ou=people,dc=example,dc=com").start()) {
            String alice = console.login("alice", "alice-pw");
            assertEquals(200, console.get("/api/projects", alice).status);
            assertEquals(403, console.call("POST", "/api/login", null, credentials("alice", "bob-pw")).status);
            assertEquals(403, console.call("POST", "/api/login", null, credentials("nobody", "x")).status);
            assertEquals(400, console.call("POST", "/api/login", null, credentials("alice", "")).status);
            assertEquals("false", console.get("/api/user/manage/create", alice).body);
        }
    }

    @Test
    void azureAdSignIn() throws Exception {
        Tls.keystore(data, "azure", "login.microsoftonline.com");
        try (StandIn azure = new StandIn("127.0.0.7", 443, "standin.AzureAdServer", "--host", "127.0.0.7", "--port", "443",
                "--keystore", data.resolve("azure.p12").toString(), "--password", Tls.PASSWORD, "--client-id", "console-app",
                "--user", "alice@example.com:alice-pw");
             Console console = new Console(data.resolve("console")).with("ZENVATRO_LOGIN", "LDAP")
                     .with("ZENVATRO_LDAP_URL", "https://login.microsoftonline.com/organizations")
                     .with("ZENVATRO_AZURE_IDENTITY_APPLICATION", "console-app")) {
            Tls.jvmOptions(data, "127.0.0.7 login.microsoftonline.com").forEach(console::jvm);
            console.start();
            String alice = console.login("alice@example.com", "alice-pw");
            assertEquals(200, console.get("/api/projects", alice).status);
            assertEquals(403, console.call("POST", "/api/login", null, credentials("alice@example.com", "wrong")).status);
        }
    }

    @Test
    void kerberosSignIn() throws Exception {
        int port = Console.freePort();
        try (StandIn kdc = kdc(data.resolve("kdc"), port);
             Console console = new Console(data.resolve("console")).with("ZENVATRO_LOGIN", "KERBEROS")
                     .jvm("-Djava.security.krb5.conf=" + data.resolve("kdc/krb5.conf")).start()) {
            String alice = console.login("alice", "alice-pw");
            assertEquals(200, console.get("/api/projects", alice).status);
            assertEquals(403, console.call("POST", "/api/login", null, credentials("alice", "wrong")).status);
        }
    }

    /**
     * A fresh SPNEGO token of alice for the console's HTTP service.
     */
    private static String negotiate(Subject alice) throws Exception {
        byte[] token = Subject.doAs(alice, (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager manager = GSSManager.getInstance();
            GSSContext context = manager.createContext(manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE),
                    new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            return context.initSecContext(new byte[0], 0, 0);
        });
        return "Negotiate " + Base64.getEncoder().encodeToString(token);
    }

    private static Subject loginAlice(Path krb5) throws Exception {
        System.setProperty("java.security.krb5.conf", krb5.toString());
        AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of("refreshKrb5Config", "true"));
        LoginContext login = new LoginContext("client", new Subject(), callbacks -> {
            for (Object callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName("alice");
                } else {
                    ((PasswordCallback) callback).setPassword("alice-pw".toCharArray());
                }
            }
        }, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{entry};
            }
        });
        login.login();
        return login.getSubject();
    }

    @Test
    void spnegoSingleSignOn() throws Exception {
        int port = Console.freePort();
        Path kdcDir = data.resolve("kdc");
        try (StandIn kdc = kdc(kdcDir, port);
             Console console = new Console(data.resolve("console"))
                     .with("ZENVATRO_SPNEGO", SERVICE + "@" + REALM + "," + kdcDir.resolve("HTTP_localhost.keytab"))
                     .jvm("-Djava.security.krb5.conf=" + kdcDir.resolve("krb5.conf")).start()) {
            assertEquals("true", console.get("/api/sso/enabled", null).body);
            Console.Response challenge = console.get("/api/sso/login", null);
            assertEquals(401, challenge.status);
            assertEquals("Negotiate", challenge.header("WWW-Authenticate"));
            assertEquals(401, console.call("POST", "/api/login", null, null).status);
            assertFalse(console.log().contains(" is connected."), "the challenge's empty token signs nobody in");

            Subject alice = loginAlice(kdcDir.resolve("krb5.conf"));
            for (String method : new String[]{"GET", "POST"}) {
                Console.Response signed = console.call(method, "/api/sso/login", null, null, "Authorization", negotiate(alice));
                assertEquals(200, signed.status, signed.body);
                String token = signed.json().getAsJsonObject().get("id").getAsString();
                assertEquals(200, console.get("/api/projects", token).status);
            }
            Console.Response login = console.call("POST", "/api/login", null, null, "Authorization", negotiate(alice));
            assertEquals("alice@" + REALM, login.json().getAsJsonObject().get("userName").getAsString());
            assertTrue(console.call("POST", "/api/login", null, null, "Authorization", "Negotiate bm90LWEtdG9rZW4=").status >= 400);
        }
    }
}
