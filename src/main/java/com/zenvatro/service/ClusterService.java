/*
 * Keeps the attached clusters in a static in-memory map keyed by cluster id, and mirrors each one
 * to a JSON file in the configured cluster folder. loadClusters fills the map from those files at
 * startup. attach, update, start, stop, restart and checkCluster change a cluster and rewrite its
 * file. detach removes the file, the map entry and every virtual connection of the cluster through
 * VConnectionService. Lookups go through getCluster, which by default refreshes the cluster's
 * status before returning it. checkEnvironment bootstraps a main cluster and a default connection
 * from configuration variables.
 */
package com.zenvatro.service;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.json.ClusterInputOutput;
import com.zenvatro.entity.model.cluster.Cluster;
import com.zenvatro.entity.model.cluster.ClusterStatus;
import com.zenvatro.entity.model.cluster.VConnection;
import com.zenvatro.entity.model.cluster.VConnectionTarget;
import com.zenvatro.entity.model.cluster.authentication.BasicVConnectionAuthentication;
import com.zenvatro.entity.model.cluster.authentication.VConnectionAuthentication;
import com.zenvatro.hive.HiveTransport;
import com.zenvatro.io.IO;
import com.zenvatro.io.json.Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterService {

    private static final Logger LOGGER = LogManager.getLogger(ClusterService.class);

    /**
     * Registry shared by every static method: entries appear through loadClusters or attach and
     * disappear on detach, clear or clearClusters.
     */
    private static final Map<String, Cluster> CLUSTERS = new HashMap<>();

    /**
     * Used by update and detach to rewrite or delete each virtual connection bound to a cluster.
     */
    private static final VConnectionService connectionService = new VConnectionService();

    /**
     * Empties only the in-memory map; cluster files on disk stay, so a later loadClusters brings
     * them back.
     */
    public static void clear() {
        CLUSTERS.clear();
    }

    /**
     * Attach a cluster.
     *
     * @param input the cluster input.
     * @return the generated cluster.
     */
    public static Cluster attach(ClusterInputOutput input) throws IOException {
        // The cluster is built and warmed up before anything is written, so an init failure
        // (unless noErrorOnInit is set) throws with no file created and no map entry added.
        Cluster cluster = input.toCluster();
        init(cluster, input);
        cluster.configure();

        String dirPath = Configuration.getInstance().getClusterFolder();
        String filePath = Configuration.getInstance().getClusterFile(cluster.getId());

        IO.mkdirIfNotExists(dirPath);
        IO.write(filePath, Json.toJson(cluster));

        // The map entry is added only after the file write succeeds, so an IOException from the
        // write leaves the registry unchanged.
        CLUSTERS.put(cluster.getId(), cluster);

        LOGGER.info("Cluster " + cluster.getName() + " has been attached");
        return cluster;
    }

    public static Cluster update(Cluster cluster, ClusterInputOutput input) throws IOException {
        // Check if the new cluster is correct
        init(input.toCluster(), input);
        cluster.update(input);
        // The new settings are persisted before the real cluster's client is re-initialized, so if
        // this second init throws, the file already holds the update.
        writeUpdateCluster(cluster);
        init(cluster, input);
        // Each connection's pool is invalidated so it reconnects with the new settings; a failure
        // there is only logged and the connection is still updated against the cluster.
        Collection<VConnection> connections = VConnectionService.getAllConnectionsOf(cluster);
        for (VConnection connection : connections) {
            try {
                HiveTransport.invalidatePool(connection);
            } catch (Exception e) {
                LOGGER.error("Unable to invalidate pool", e);
            }
            connectionService.update(connection, cluster);
        }
        return cluster;
    }

    /**
     * Warmup cluster's hive client.
     *
     * @param cluster the cluster to init.
     */
    private static void init(Cluster cluster, ClusterInputOutput input) throws IOException {
        // bypassOnInit skips the warm-up entirely, so no error can come from it.
        if (input.bypassOnInit()) {
            return;
        }
        try {
            cluster.initClusterClient();
        } catch (Exception io) {
            // With noErrorOnInit set, a failed warm-up is only logged and the caller carries on;
            // checkCluster relies on this to attach a cluster that may be unreachable.
            if (!input.noErrorOnInit()) {
                throw io;
            } else {
                LOGGER.error("Cluster initialization fail.", io);
            }
        }
    }

    /**
     * Detach a cluster.
     *
     * @param id the id of the cluster to detach.
     */
    public static void detach(String id) throws IOException {
        // noCheck is true so detaching does not first refresh the cluster's status.
        Cluster cluster = getCluster(id, true);
        Collection<VConnection> connections = VConnectionService.getAllConnectionsOf(cluster);
        for (VConnection connection : connections) {
            // Connections are unbound and deleted before the cluster file and map entry are
            // removed.
            connection.getTarget().detachCluster();
            connectionService.delete(connection.getUniqueId());
            LOGGER.info("Connection " + connection.getUniqueId() + " has been removed from cluster " + cluster.getName()
                            );
        }
        String path = Configuration.getInstance().getClusterFile(cluster.getId());
        IO.delete(path);
        CLUSTERS.remove(cluster.getId());
        LOGGER.info("Cluster " + cluster.getName() + " has been detached");
    }

    /**
     * Start a cluster.
     *
     * @param id the id of the cluster to start.
     */
    public static Cluster start(String id) {
        // getCluster refreshes the status first, so the RUNNING check sees the current state.
        Cluster cluster = ClusterService.getCluster(id);
        if (cluster.getStatus() == ClusterStatus.RUNNING) {
            throw new IllegalStateException("Cluster " + id + " is already running");
        }
        LOGGER.info("Starting cluster " + id + " ...");
        // STARTING is replaced by RUNNING at once, and only RUNNING is written. On a write failure
        // the in-memory status stays RUNNING, the message is stored with setError, and the cluster
        // is still returned.
        cluster.setStatus(ClusterStatus.STARTING);
        try {
            cluster.setStatus(ClusterStatus.RUNNING);
            writeUpdateCluster(cluster);
        } catch (IOException ex) {
            LOGGER.error("Fail starting cluster " + id, ex);
            cluster.setError(ex.getMessage());
        }
        LOGGER.info("Cluster " + cluster.getId() + " running.");
        return cluster;
    }

    /**
     * Stop a cluster.
     *
     * @param id the id of the cluster to stop.
     */
    public static Cluster stop(String id) {
        Cluster cluster = ClusterService.getCluster(id);
        // Only a RUNNING cluster can be stopped; any other status, STOPPING included, throws
        // IllegalStateException.
        if (cluster.getStatus() != ClusterStatus.RUNNING) {
            throw new IllegalStateException("Cluster " + id + " isn't running");
        }
        LOGGER.info("Stopping cluster " + cluster.getId() + " ...");
        cluster.setStatus(ClusterStatus.STOPPING);
        try {
            cluster.setStatus(ClusterStatus.STOPPED);
            writeUpdateCluster(cluster);
        } catch (IOException ex) {
            LOGGER.error("Fail stopping cluster " + id, ex);
            cluster.setError(ex.getMessage());
        }
        LOGGER.info("Cluster " + cluster.getId() + " stopped.");

        return cluster;
    }

    /**
     * Restart a cluster.
     *
     * @param id the id of the cluster to restart.
     */
    public static Cluster restart(String id) {
        Cluster cluster = ClusterService.getCluster(id);
        // Unlike start and stop, restart has no status precondition; it only requires the id to
        // exist and always leaves the status RUNNING in memory.
        if (cluster == null) {
            throw new IllegalStateException("Cluster " + id + " doesn't exist");
        }
        LOGGER.info("Restarting cluster " + cluster.getId() + " ...");
        cluster.setStatus(ClusterStatus.RESTARTING);
        try {
            cluster.setStatus(ClusterStatus.RUNNING);
            writeUpdateCluster(cluster);
        } catch (IOException ex) {
            LOGGER.error("Fail Restarting cluster " + id, ex);
            cluster.setError(ex.getMessage());
        }
        LOGGER.info("Cluster " + cluster.getId() + " restarted.");
        return cluster;
    }

    /**
     * Return the cluster and update its status.
     *
     * @param id the cluster id.
     * @return the cluster.
     */
    public static Cluster getCluster(String id) {
        return getCluster(id, false);
    }

    /**
     * Return the cluster.
     *
     * @param id      the id of the cluster.
     * @param noCheck doesn't call update status.
     * @return the specified cluster.
     */
    public static Cluster getCluster(String id, boolean noCheck) {
        // Returns null for an unknown id; updateStatus is called only when a cluster is found and
        // noCheck is false.
        Cluster c = CLUSTERS.get(id);
        if (!noCheck && c != null) {
            c.updateStatus();
        }
        return c;
    }

    /**
     * Return the clusters given a name.
     *
     * @param name the name of the cluster.
     * @return the specified cluster.
     */
    public static Optional<Cluster> getClusterByName(String name) {
        // Name comparison is exact and case-sensitive; with duplicate names the map's iteration
        // order decides which cluster comes back.
        return CLUSTERS.values().stream().filter(c -> c.getName().equals(name)).findFirst();
    }

    /**
     * Check if the specified cluster exists.
     *
     * @param id the id of the target cluster.
     * @return boolean.
     */
    public static boolean exists(String id) {
        return CLUSTERS.containsKey(id);
    }

    /**
     * Return the list of clusters.
     *
     * @return the list of clusters.
     */
    public static List<Cluster> getClusters() {
        // A new list, sorted by the clusters' natural order, is returned, so callers can change it
        // without touching the registry.
        List<Cluster> clusters = new ArrayList<>(CLUSTERS.values());
        Collections.sort(clusters);
        return clusters;
    }

    public static void loadClusters() {
        try {
            String folderPath = Configuration.getInstance().getClusterFolder();
            List<String> clusterFiles = IO.listFiles(folderPath, false);
            for (String file : clusterFiles) {
                // Every file in the folder is parsed as a cluster, whatever its extension.
                String path = folderPath + file;
                // Empty files are skipped. An IOException on one file is logged and the remaining
                // files are still loaded.
                try {
                    String content = IO.readFile(path);
                    if (StringUtils.isNotEmpty(content)) {
                        Cluster cluster = Json.fromJson(content, Cluster.class);
                        // initHive is called before the cluster is registered in the map.
                        cluster.initHive();
                        CLUSTERS.put(cluster.getId(), cluster);
                    }
                } catch (IOException e) {
                    LOGGER.error("Can't load cluster (" + path + ")", e);
                }
            }
            LOGGER.info(CLUSTERS.size() + " clusters loaded");
        } catch (IOException e) {
            LOGGER.error("Can't load cluster list");
        }
    }

    /**
     * Retrieve an api key depending of the host and port.
     *
     * @param host    the host
     * @param portStr the port
     * @return The registered API key
     */
    public static String findApiKeyByHostAndPort(String host, String portStr) {
        try {
            // A non-numeric port throws NumberFormatException, which is caught: portStr "80a" logs
            // an error and returns the monitor API key. When no cluster matches host and port, the
            // same fallback key is returned without logging.
            int port = Integer.parseInt(portStr);
            Optional<Cluster> foundCluster = CLUSTERS.values().stream().filter(c -> c.getHost().equals(host) && c.getPort() == port).findFirst();
            if (foundCluster.isPresent()) {
                return foundCluster.get().getApiSecretKey();
            }
        } catch (Exception e) {
            LOGGER.error("Unable to find api key for host: (" + host + ") on port (" + portStr + ")");
        }
        return Configuration.getInstance().getMonitorApiKey();
    }

    /**
     * Same effect as clear, but only callable from within the package.
     */
    static void clearClusters() {
        CLUSTERS.clear();
    }

    /**
     * Update the specified cluster on disk.
     *
     * @param cluster the cluster.
     * @throws IOException on io error,
     */
    private static void writeUpdateCluster(Cluster cluster) throws IOException {
        // Overwrites the cluster's file in place; unlike attach, it does not create the cluster
        // folder first.
        String filePath = Configuration.getInstance().getClusterFile(cluster.getId());
        IO.write(filePath, Json.toJson(cluster));
    }

    public static void checkEnvironment() {
        try {
            // checkCluster returns null when MAIN_CLUSTER_NAME is empty, and then no connection is
            // checked.
            Cluster c = checkCluster();
            if (c != null) {
                checkConnection(c);
            }
        } catch (IOException ex) {
            LOGGER.error("Error reading cluster from environment. ", ex);
        }
    }

    private static Cluster checkCluster() throws IOException {
        String name = Configuration.get(Configuration.StringVariables.MAIN_CLUSTER_NAME);
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        String ip = Configuration.get(Configuration.StringVariables.MAIN_CLUSTER_IP);
        String hiveIP = Configuration.get(Configuration.StringVariables.MAIN_CONNECTION_IP);
        String key = Configuration.get(Configuration.StringVariables.MAIN_CLUSTER_API_KEY);
        int port = Configuration.get(Configuration.IntVariables.MAIN_CLUSTER_PORT);
        // The Hive port falls back to DEFAULT_HIVE_PORT when the variable is not set.
        int hivePort = Configuration.getOrDefault(Configuration.IntVariables.MAIN_CONNECTION_PORT, Configuration.DEFAULT_HIVE_PORT);
        String params = Configuration.get(Configuration.StringVariables.MAIN_CONNECTION_PARAMETERS);
        // An existing cluster with that name is updated instead of a second one being attached.
        Cluster c = ClusterService.getClusterByName(name).orElse(null);
        if (c == null) {
            ClusterInputOutput io = new ClusterInputOutput();
            io.setName(name);
            io.setHost(ip);
            io.setHiveHost(hiveIP);
            io.setPort(port);
            io.setApiSecretKey(key);
            // noErrorOnInit lets the cluster be attached even when it cannot be reached at
            // startup.
            io.setNoErrorOnInit(true);
            io.setHivePort(hivePort);
            io.setHiveParameters(params);
            c = ClusterService.attach(io);
        } else {
            // For an existing cluster only the host, Hive host and API key are refreshed; ports
            // and Hive parameters from the environment are not applied. An empty Hive IP falls
            // back to the cluster IP.
            c.setHost(ip);
            c.setHiveHost(StringUtils.isEmpty(hiveIP) ? ip : hiveIP);
            c.setApiSecretKey(key);
            writeUpdateCluster(c);
        }
        return c;
    }

    private static void checkConnection(Cluster cluster) throws IOException {
        Collection<VConnection> conx = VConnectionService.getAllConnectionsOf(cluster);
        // A default connection is registered only when the cluster has none, so repeated startups
        // don't add more.
        if (!conx.isEmpty()) {
            return;
        }
        String user = Configuration.get(Configuration.StringVariables.MAIN_CONNECTION_USER);
        String pass = Configuration.get(Configuration.StringVariables.MAIN_CONNECTION_PASSWORD);
        VConnectionTarget target = new VConnectionTarget(cluster);
        // The default connection uses basic user and password authentication from
        // MAIN_CONNECTION_USER and MAIN_CONNECTION_PASSWORD.
        VConnectionAuthentication authentication = new BasicVConnectionAuthentication(user, pass);
        VConnection c = new VConnection(user, true, true, target, authentication);
        VConnectionService.register(c);
    }

}
