/*
 * Holds one cluster's connection settings, the Hive endpoint derived from them, and a client built
 * on demand to talk to it. An input object fills the settings through update, which also drops the
 * client, so the next initClusterClient or updateStatus call builds a new one against the new
 * host, port and key. Status goes back to UNKNOWN whenever the client is contacted, and configure
 * picks the starting status from the provider. Identity rests on the random id, compared without
 * regard to case, while sorting and printing use the name.
 */
package com.zenvatro.entity.model.cluster;

import com.zenvatro.ClusterClient;
import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.json.ClusterInputOutput;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Cluster implements Comparable<Cluster> {
    private static final Logger LOGGER = LogManager.getLogger(Cluster.class);
    private final String id;
    private String name;
    private ClusterProvider provider;
    private ClusterStatus status;
    private String error;

    private String host;
    /**
     * A default only; update, which the constructor runs, always overwrites it with the input's
     * port.
     */
    private int port = 9999;
    private String apiSecretKey;
    private HiveEndPoint hive;
    /**
     * Transient, so serialization skips it; it is rebuilt on demand after update sets it to null.
     */
    private transient ClusterClient client;

    public Cluster(ClusterInputOutput in) {
        // Sixteen random letters and digits, never changed afterwards, and the only field equals
        // looks at.
        this.id = RandomStringUtils.random(16, true, true);
        update(in);
    }

    public void initHive() {
        if (hive == null) {
            // Only fills a missing endpoint, using the cluster host, the configured default Hive
            // port and no extra parameters.
            hive = new HiveEndPoint(host, Configuration.DEFAULT_HIVE_PORT, "");
        }
    }

    public void update(ClusterInputOutput in) {
        this.name = in.getName();
        this.provider = in.getProvider();
        this.host = in.getHost();
        this.port = in.getPort();
        // A null key in the input keeps the stored key, so an edit need not send it again.
        if (in.getApiSecretKey() != null) {
            this.apiSecretKey = in.getApiSecretKey();
        }
        // Forces the next client call to connect again with the new host, port and key.
        this.client = null;
        // An empty or null Hive host falls back to the cluster host.
        String hiveHost = StringUtils.isEmpty(in.getHiveHost()) ? this.host : in.getHiveHost();
        this.hive = new HiveEndPoint(hiveHost, in.getHivePort(), in.getHiveParameters());
    }

    public void initClusterClient() throws IOException {
        if (client == null) {
            // Status is reset before initialize, which is handed this cluster.
            this.status = ClusterStatus.UNKNOWN;
            client = new ClusterClient(host, port, apiSecretKey);
            client.initialize(this);
        }
    }

    public void updateStatus() {
        status = ClusterStatus.UNKNOWN;
        // An IOException is logged and not rethrown, so callers only see whatever status is left.
        try {
            if (client == null) {
                initClusterClient();
            }
            client.initialize(this);
        } catch (IOException exc) {
            LOGGER.error(String.format("Fail updating status for cluster %s : %s  (error is %s)", name, status.name(), exc.getMessage()));
        }
    }

    public void configure() {
        if (ClusterProvider.STANDALONE.equals(this.provider)) {
            setStatus(ClusterStatus.UNKNOWN);
        } else {
            setStatus(ClusterStatus.NONE);
        }
    }

    public HiveEndPoint getHive() {
        return hive;
    }

    public ClusterClient getClient() {
        return client;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setHiveHost(String host) {
        // Needs an existing endpoint; keeps its port and parameters and swaps only the host.
        this.hive = new HiveEndPoint(host, hive.getPort(), hive.getParameters());
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public ClusterStatus getStatus() {
        return status;
    }

    public void setStatus(ClusterStatus status) {
        this.status = status;
    }

    public ClusterProvider getProvider() {
        return provider;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Cluster cluster = (Cluster) o;
        // Case is ignored here, and hashCode lowercases the id so that equal clusters hash alike.
        return id.equalsIgnoreCase(cluster.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id.toLowerCase());
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(Cluster o) {
        // Orders by name ignoring case and does not look at the id that equals uses.
        return this.name.compareToIgnoreCase(o.name);
    }

    public String getApiSecretKey() {
        return apiSecretKey;
    }

    public void setApiSecretKey(String apiSecretKey) {
        this.apiSecretKey = apiSecretKey;
    }
}
