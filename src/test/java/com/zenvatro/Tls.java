package com.zenvatro;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Key stores made with keytool, a trust store of their certificates, and the JVM hosts file that
 * points fixed host names at loopback addresses.
 */
public class Tls {

    public static final String PASSWORD = "changeit";

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IllegalStateException("keytool " + command + ": " + output);
        }
    }

    /**
     * A PKCS12 key store for the host names (the first one is the certificate's CN).
     */
    public static Path keystore(Path dir, String name, String... hosts) throws Exception {
        Path keystore = dir.resolve(name + ".p12");
        keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=" + hosts[0], "-ext", "SAN=dns:" + String.join(",dns:", hosts),
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        Path cert = dir.resolve(name + ".crt");
        keytool("-exportcert", "-rfc", "-alias", name, "-keystore", keystore.toString(), "-storepass", PASSWORD,
                "-file", cert.toString());
        Path trust = dir.resolve("trust.p12");
        keytool("-importcert", "-noprompt", "-alias", name, "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", trust.toString(), "-storepass", PASSWORD);
        return keystore;
    }

    /**
     * The key store's private key as a PKCS8 PEM file, beside its certificate's name.crt.
     */
    public static Path privateKeyPem(Path keystore, String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        Path pem = keystore.resolveSibling(name + ".key");
        Files.writeString(pem, "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(store.getKey(name, PASSWORD.toCharArray()).getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        return pem;
    }

    /**
     * JVM options that trust every key store made in dir and resolve names with the given lines.
     */
    public static List<String> jvmOptions(Path dir, String... hostLines) throws Exception {
        Path hosts = dir.resolve("hosts");
        Files.writeString(hosts, "127.0.0.1 localhost\n" + String.join("\n", hostLines) + "\n");
        return List.of("-Djdk.net.hosts.file=" + hosts, "-Djavax.net.ssl.trustStore=" + dir.resolve("trust.p12"),
                "-Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }
}
