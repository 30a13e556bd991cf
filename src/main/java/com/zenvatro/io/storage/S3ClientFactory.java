/*
 * Builds the S3Client used by the storage code from the global Configuration. createS3Client fills
 * one builder in a fixed sequence: an HTTP client with fixed connection limits and timeouts,
 * optional static credentials, a retry count, S3 settings for path-style access, and then region
 * and endpoint before building. Every value except the constants below is read from Configuration
 * at call time, so each call reflects the settings current at that moment.
 */
package com.zenvatro.io.storage;

import com.zenvatro.configuration.Configuration;

import java.net.URI;
import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.internal.http.loader.DefaultSdkHttpClientBuilder;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.SdkHttpConfigurationOption;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.utils.AttributeMap;

enum S3ClientFactory {
    /**
     * With no constants, the enum only acts as a holder for static factory methods that cannot be
     * instantiated.
     */
    ;

    private static final Logger LOGGER = LogManager.getLogger(S3ClientFactory.class);

    /**
     * These are the retry count, the connect timeout in seconds, the read and write timeout in
     * seconds, and the connection pool size. All are fixed here rather than read from
     * Configuration.
     */
    private static final int S3_RETRY = 50;
    private static final long S3_CONNECT_TIMEOUT_SEC = 30;
    private static final long S3_SOCKET_TIMEOUT_SEC = 300;
    private static final int S3_MAX_CONNECTIONS = 4096;

    static S3Client createS3Client() {
        S3ClientBuilder clientBuilder = S3Client.builder();

        clientBuilder.httpClient(initSdkHttpClient());

        initCredentials(clientBuilder);

        clientBuilder.overrideConfiguration(initClientOverrideConfiguration());
        clientBuilder.serviceConfiguration(initS3Configuration());
        initEndPoint(clientBuilder);

        return clientBuilder.build();
    }

    private static SdkHttpClient initSdkHttpClient() {
        AttributeMap.Builder attributeMapBuilder = AttributeMap.builder();
        // Certificate checking is turned off only when the configuration disables it; otherwise
        // the SDK default applies.
        if (!Configuration.getInstance().isS3CertCheck()) {
            attributeMapBuilder.put(SdkHttpConfigurationOption.TRUST_ALL_CERTIFICATES, true);
        }
        attributeMapBuilder.put(SdkHttpConfigurationOption.MAX_CONNECTIONS, S3_MAX_CONNECTIONS);
        attributeMapBuilder.put(SdkHttpConfigurationOption.CONNECTION_TIMEOUT, Duration.of(S3_CONNECT_TIMEOUT_SEC, ChronoUnit.SECONDS));
        attributeMapBuilder.put(SdkHttpConfigurationOption.READ_TIMEOUT, Duration.of(S3_SOCKET_TIMEOUT_SEC, ChronoUnit.SECONDS));
        attributeMapBuilder.put(SdkHttpConfigurationOption.WRITE_TIMEOUT, Duration.of(S3_SOCKET_TIMEOUT_SEC, ChronoUnit.SECONDS));
        attributeMapBuilder.put(SdkHttpConfigurationOption.TCP_KEEPALIVE, true);

        AttributeMap attributeMap = attributeMapBuilder.build();
        // buildWithDefaults takes the options set in the map and fills any option not set there
        // with SDK defaults.
        return new DefaultSdkHttpClientBuilder().buildWithDefaults(attributeMap);
    }

    private static void initCredentials(S3ClientBuilder clientBuilder) {
        // To connect with S3, we need S3 credentials.
        String s3AccessKey = Configuration.getInstance().getS3AccessKey();
        // With a null or empty access key nothing is set here, so the builder keeps the SDK's
        // default credential lookup.
        if (StringUtils.isNotEmpty(s3AccessKey)) {
            // Both keys are also exposed as system properties.
            String s3SecretKey = Configuration.getInstance().getS3SecretKey();
            System.setProperty("AWS_ACCESS_KEY_ID", s3AccessKey);
            System.setProperty("AWS_SECRET_KEY", s3SecretKey);

            AwsCredentials awsCredentials = AwsBasicCredentials.create(s3AccessKey, s3SecretKey);
            clientBuilder.credentialsProvider(StaticCredentialsProvider.create(awsCredentials));
        }
    }

    /**
     * Each attempt may wait up to 300 seconds on a read, and 50 retries mean up to 51 attempts, so
     * one failing call can block its caller for a long time before the exception surfaces.
     */
    private static ClientOverrideConfiguration initClientOverrideConfiguration() {
        ClientOverrideConfiguration.Builder builder = ClientOverrideConfiguration.builder();

        // Retry a lot on failing requests.
        builder.retryPolicy(retryPolicyBuilder -> retryPolicyBuilder.numRetries(S3_RETRY));

        return builder.build();
    }

    private static S3Configuration initS3Configuration() {
        S3Configuration.Builder builder = S3Configuration.builder();

        // When the flag is false, the SDK's default addressing style is kept.
        if (Configuration.getInstance().isS3Compatible()) {
            // S3-compatible stores are addressed with path-style access.
            builder.pathStyleAccessEnabled(true);
        }

        return builder.build();
    }

    private static void initEndPoint(S3ClientBuilder clientBuilder) {
        // Region that subsequent requests will be made against.
        String s3Region = Configuration.getInstance().getS3Region();
        try {
            // A failure here is logged at info level only and does not stop the client from being
            // built.
            Region region = Region.of(s3Region);
            clientBuilder.region(region);
        } catch (Exception e) {
            // An invalid or missing region is left unset on the builder.
            LOGGER.info("Failed to setup s3 client region with value: '{}'", s3Region);
        }

        String endPoint = Configuration.getInstance().getS3EndPoint();
        // With a single argument, isNoneEmpty behaves like isNotEmpty. URI.create throws
        // IllegalArgumentException for malformed text, and that exception escapes createS3Client.
        if (StringUtils.isNoneEmpty(endPoint)) {
            // For S3-compatible service providers, this
            // may be replaced by vendor's own S3-compatible endpoint.
            clientBuilder.endpointOverride(URI.create(endPoint));
        }
    }
}
