/*
 * Starts the console with TLS on a second free port and a keystore from Tls.keystore, then checks
 * both listeners: HTTPS answers with a Strict-Transport-Security header, and the plain HTTP port
 * redirects to the same path on the TLS port. The HTTPS client trusts only trust.p12 from the temp
 * directory, loaded with the keystore's password.
 */
package com.zenvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpsTest {

    @TempDir
    Path data;

    @Test
    void httpsOnTheSslPortAndRedirectOnTheHttpPort() throws Exception {
        Path keystore = Tls.keystore(data, "console", "localhost");
        int sslPort = Console.freePort();
        try (Console console = new Console(data.resolve("console")).with("ZENVATRO_SSL", "true")
                .with("ZENVATRO_WEB_PORT_SSL", String.valueOf(sslPort)).with("ZENVATRO_SSL_KEYSTORE_LOCATION", keystore.toString())
                .with("ZENVATRO_SSL_KEYSTORE_PASSWORD", Tls.PASSWORD).start()) {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            // trust.p12 must already exist in the temp directory at this point.
            try (InputStream in = new FileInputStream(data.resolve("trust.p12").toFile())) {
                trust.load(in, Tls.PASSWORD.toCharArray());
            }
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trust);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trustManagers.getTrustManagers(), null);
            HttpClient https = HttpClient.newBuilder().sslContext(ssl).build();
            // start() only waited on the HTTP port, so the TLS port is awaited here; null skips
            // the liveness check.
            Console.awaitPort(sslPort, null);
            HttpRequest request = HttpRequest.newBuilder(URI.create("https://localhost:" + sslPort + "/api/v1/metadata/mode/cluster")).build();
            HttpResponse<String> mode = null;
            // Up to 101 attempts 100 ms apart, about ten seconds; at i == 100 the last IOException
            // is rethrown.
            for (int i = 0; mode == null; i++) {
                try {
                    mode = https.send(request, HttpResponse.BodyHandlers.ofString());
                } catch (IOException e) {
                    // the SSL connector may still be starting
                    if (i == 100) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            assertEquals(200, mode.statusCode());
            // 63072000 seconds is two years.
            assertEquals("max-age=63072000; includeSubDomains", mode.headers().firstValue("Strict-Transport-Security").orElse(null));

            // console.get does not follow redirects, so the 302 is seen directly; the Location
            // keeps the path and swaps scheme and port.
            Console.Response redirect = console.get("/api/users", null);
            assertEquals(302, redirect.status);
            assertEquals("https://127.0.0.1:" + sslPort + "/api/users", redirect.header("Location"));
        }
    }
}
