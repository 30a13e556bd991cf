/*
 * Connects to a cluster's monitoring endpoint over HTTP and records the outcome as the Cluster's
 * status. initialize runs three steps in order: it resolves the endpoint through
 * MonitorProxyService, issues an authenticated GET to check that the secret key is accepted, then
 * GETs the node status and counts the nodes. Every request goes through createGetAndExecute, which
 * builds the URL from the resolved endpoint, adds a digest Authorization header and maps the HTTP
 * status onto the cluster. The endpoint and node count live in fields, so initialize must run
 * before getNodeCount returns anything useful.
 */
package com.zenvatro.entity.model.cluster;

import com.zenvatro.io.json.Json;
import com.zenvatro.service.MonitorProxyService;

import io.galactica.digest.Digest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterClient {
    private static final Logger LOGGER = LogManager.getLogger(ClusterClient.class);

    private final String host;
    private final int port;
    private final String apiSecretKey;

    /**
     * Set by tryToResolveEndpoint; every request URL is this value followed by a route.
     */
    private String endpoint;
    private final CloseableHttpClient client;
    /**
     * Stays 0 until fetchNodes runs, and is -1 when the node list could not be read.
     */
    private int nodeCount;

    public ClusterClient(String host, int port, String apiSecretKey) throws IOException {
        this.host = host;
        this.port = port;
        this.apiSecretKey = apiSecretKey;
        this.client = HttpClients.createDefault();
    }

    /**
     * The steps share the endpoint field and the cluster status, so their order matters. An
     * unreachable host throws IOException from the first step, and the later two never run. A 401
     * in the second step throws IllegalArgumentException out of this method.
     */
    public void initialize(Cluster cluster) throws IOException {
        tryToResolveEndpoint(cluster);
        checkAuthentication(cluster);
        fetchNodes(cluster);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    /**
     * Any exception from the resolver becomes HOST_NOT_REACHABLE plus an IOException naming host
     * and port; the original cause is not attached.
     */
    private void tryToResolveEndpoint(Cluster cluster) throws IOException {
        try {
            this.endpoint = MonitorProxyService.resolveMonitorEndpoint(host, port);
        } catch (Exception e) {
            cluster.setStatus(ClusterStatus.HOST_NOT_REACHABLE);
            throw new IOException("Indexima Cluster isn't reachable " + host + ":" + port);
        }
    }

    /**
     * Skips the request when the cluster is already marked unreachable or no endpoint was
     * resolved. The response body is discarded, because only the status handling in
     * createGetAndExecute matters here.
     */
    private void checkAuthentication(Cluster cluster) throws IOException {
        if (ClusterStatus.HOST_NOT_REACHABLE.equals(cluster.getStatus()) || null == endpoint) {
            return;
        }

        createGetAndExecute("/api/get/queries", cluster);
    }

    private void fetchNodes(Cluster cluster) {
        if (ClusterStatus.HOST_NOT_REACHABLE.equals(cluster.getStatus()) || null == endpoint) {
            return;
        }

        // Any failure inside countNodes yields -1 rather than an exception, and the status is
        // still set to RUNNING afterwards.
        this.nodeCount = countNodes(cluster);

        // At the end, status is RUNNING
        cluster.setStatus(ClusterStatus.RUNNING);
    }

    private int countNodes(Cluster cluster) {
        try {
            String nodesStatus = createGetAndExecute("/api/get/nodes/status", cluster);
            // The body must be a JSON object whose "nodes" member is an array. For example,
            // {"nodes":[a,b,c]} gives 3, while a missing or non-array member gives -1.
            Map<?, ?> json = Json.fromJson(nodesStatus, Map.class);
            Object nodes = json.get("nodes");

            if (!(nodes instanceof Collection)) {
                return -1;
            }

            return ((Collection<?>) nodes).size();
        } catch (Exception e) {
            LOGGER.warn("Unable to retrieve node count from endpoint: '/api/get/nodes/status'", e);
            return -1;
        }
    }

    private HttpGet createGet(final String route) {
        HttpGet httpGet = new HttpGet(this.endpoint + route);
        // The header value is computed anew for each request from the fixed name and the API
        // secret key.
        httpGet.setHeader("Authorization", "Digest " + Digest.generate("IndeximaManagement", this.apiSecretKey));
        httpGet.setHeader("DevConsoleCluster", "IndeximaManagement");
        return httpGet;
    }

    private String createGetAndExecute(final String route, Cluster cluster) throws IOException {
        HttpGet get = createGet(route);
        try (CloseableHttpResponse response = client.execute(get)) {
            final int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 returns the body. A 401 marks AUTHENTICATION_FAILURE and throws. Any other
            // code marks HOST_NOT_REACHABLE and leaves the switch, so the response is closed and
            // the IOException below is thrown.
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK: // 200
                    return EntityUtils.toString(response.getEntity());
                case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
                    cluster.setStatus(ClusterStatus.AUTHENTICATION_FAILURE);
                    throw new IllegalArgumentException("Authentication failure: Check the API Secret Key for cluster " +
                            cluster.getName() + ".");
                default:
                    cluster.setStatus(ClusterStatus.HOST_NOT_REACHABLE);
            }
        }

        throw new IOException("Error during GET on " + route);
    }
}
