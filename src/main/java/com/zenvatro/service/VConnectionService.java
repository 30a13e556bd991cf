/*
 * Manages connection definitions in a static map keyed by unique id, with each one persisted as a
 * JSON file through writeUpdate. At startup, loadConnections reads every .json file from the
 * connection folder via getConnections and registers each under its stored id, which also rewrites
 * its file. After that, register, update, duplicate and delete keep the map and the files in step.
 * Per-user views let admins see every connection and other users only shared ones or their own.
 */
package com.zenvatro.service;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.json.input.VConnectionInputOutput;
import com.zenvatro.entity.model.cluster.Cluster;
import com.zenvatro.entity.model.cluster.VConnection;
import com.zenvatro.io.IO;
import com.zenvatro.io.json.Json;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VConnectionService {

    private static final Logger LOGGER = LogManager.getLogger(VConnectionService.class);

    /**
     * Static cache shared by all instances; ConcurrentHashMap rejects null keys, which is why
     * exists checks for null first.
     */
    private static final Map<String, VConnection> CONNECTIONS = new ConcurrentHashMap<>();

    public static String register(VConnection connection) throws IOException {
        String id = UUID.randomUUID().toString();
        return register(id, connection);
    }

    public static String register(String connectionId, VConnection connection) throws IOException {
        // The id is set on the object before caching and writing, so the file name and the stored
        // id agree.
        connection.setUniqueId(connectionId);
        CONNECTIONS.put(connectionId, connection);
        IO.mkdirIfNotExists(Configuration.getInstance().getConnectionFolder());

        // Written only after the folder is ensured, since the file lives inside it.
        writeUpdate(connection);

        return connection.getUniqueId();
    }

    public void delete(String connectionId) throws IOException {
        // The map entry goes first; if the file delete then throws, the connection is gone from
        // memory but its file remains and is read again on the next load.
        CONNECTIONS.remove(connectionId);
        String path = Configuration.getInstance().getConnectionFile(connectionId);
        IO.delete(path);
    }

    public void update(VConnection connection) throws IOException {
        writeUpdate(connection);
    }

    public void update(VConnection connection, Cluster cluster) throws IOException {
        // Applies the cluster to the connection object, then persists it through writeUpdate.
        connection.update(cluster);
        update(connection);
    }

    public boolean exists(String connectionId) {
        return connectionId != null && CONNECTIONS.containsKey(connectionId);
    }

    public VConnection get(String connectionId) {
        // The exists check keeps a null id away from ConcurrentHashMap.get, which would throw on
        // it.
        return exists(connectionId) ? CONNECTIONS.get(connectionId) : null;
    }

    public static Collection<VConnection> getAll() {
        // A read-only but live view of the cached values.
        return Collections.unmodifiableCollection(CONNECTIONS.values());
    }

    public VConnection getConnectionOf(String user, String connectionId) {
        // Searches only what the user may see, so null means the id is either unknown or not
        // visible to that user.
        return getAllConnectionsOf(user).stream()
                .filter(c -> c.getUniqueId().equals(connectionId))
                .findFirst()
                .orElse(null);
    }

    /**
     * The creator match is case-insensitive, so "Bob" sees connections created by "bob"; admins
     * get the live view, other users get a snapshot list.
     */
    public Collection<VConnection> getAllConnectionsOf(String user) {
        // Admin can see all
        if (Configuration.getInstance().isAdmin(user)) {
            return getAll();
        }
        // Filter connection shared or user's creation
        return getAll().stream()
                .filter(connection -> connection.isShared() || user.equalsIgnoreCase(connection.getCreator()))
                .collect(Collectors.toList());
    }

    /**
     * Compares each connection's target cluster with equals and returns a snapshot list.
     */
    public static Collection<VConnection> getAllConnectionsOf(Cluster cluster) {
        return getAll().stream()
                .filter(connection -> cluster.equals(connection.getTarget().getCluster()))
                .collect(Collectors.toList());
    }

    public boolean hasConnection(String user, String connectionId) {
        return getConnectionOf(user, connectionId) != null;
    }

    public static void loadConnections() {
        try {
            List<VConnection> connections = getConnections();
            for (VConnection connection : connections) {
                // Re-registering keeps the id read from the file, and writeUpdate rewrites each
                // file, so encryptPassword is called again for every connection on load.
                register(connection.getUniqueId(), connection);
            }
            LOGGER.info(connections.size() + " connections loaded.");
        } catch (IOException e) {
            LOGGER.error("Error during loading of connections.", e);
        }
    }

    public static List<VConnection> getConnections() throws IOException {
        List<VConnection> connections = new LinkedList<>();
        String path = Configuration.getInstance().getConnectionFolder();
        // A missing folder is created and yields an empty list rather than an error.
        if (!IO.fileExists(path)) {
            IO.mkdirIfNotExists(path);
            return Collections.emptyList();
        }
        List<String> connectionFiles = IO.listFiles(path, false);
        for (String file : connectionFiles) {
            if (!file.endsWith(".json")) {
                LOGGER.info("Skipping file (" + file + ")");
                continue;
            }
            // The read sits outside the try, so an IOException here aborts the whole load and
            // loadConnections registers none; only parse or construction failures are skipped per
            // file.
            String content = IO.readFile(path + file);
            try {
                VConnectionInputOutput input = Json.fromJson(content, VConnectionInputOutput.class);
                VConnection vConnection = new VConnection(input);
                connections.add(vConnection);
            } catch (Exception e) {
                LOGGER.error("Unable to load connection (" + file + ")");
            }
        }

        return connections;
    }

    public String duplicate(String connectionId) throws IOException {
        VConnection connection = CONNECTIONS.get(connectionId);
        // The id must already be cached; the clone gets a fresh random id through register, and
        // that id is returned.
        VConnection newConnection = connection.clone();
        register(newConnection);
        return newConnection.getUniqueId();
    }

    public static void writeUpdate(VConnection c) throws IOException {
        String path = Configuration.getInstance().getConnectionFile(c.getUniqueId());
        try {
            // An encryption failure is only logged as a warning, and the connection is still
            // written.
            c.getAuthentication().encryptPassword();
        } catch (Exception e) {
            LOGGER.warn("Unable to encrypt password for connection " + c.getUniqueId() + ". Encryption is disabled.", e);
        }
        IO.write(path, Json.toJson(c));
    }
}
