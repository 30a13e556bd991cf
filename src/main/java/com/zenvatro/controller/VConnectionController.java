/*
 * Exposes saved Hive connection settings under /connections: create, list, read, update, delete
 * and duplicate, each scoped to the caller named by the request's Token. Every call that names a
 * connection id first goes through validateAndGet. For an id with the PROJECT_SUPPORT_ prefix it
 * builds a connection from a project; otherwise it loads a stored connection after checking that
 * it exists and that the caller has it. Reads hand back results of copyAndHidePassword, and update
 * and delete call HiveTransport.invalidatePool for the affected connection after changing the
 * store.
 */
package com.zenvatro.controller;

import com.google.common.annotations.VisibleForTesting;
import com.zenvatro.entity.error.NotFoundException;
import com.zenvatro.entity.error.UnauthorizedException;
import com.zenvatro.entity.json.input.VConnectionInputOutput;
import com.zenvatro.entity.model.Project;
import com.zenvatro.entity.model.Token;
import com.zenvatro.entity.model.cluster.Cluster;
import com.zenvatro.entity.model.cluster.VConnection;
import com.zenvatro.hive.HiveTransport;
import com.zenvatro.io.json.Json;
import com.zenvatro.service.ClusterService;
import com.zenvatro.service.ProjectService;
import com.zenvatro.service.VConnectionService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import spark.Request;
import spark.Spark;

/**
 * REST controller for connections CRUD.
 */
public class VConnectionController implements Controller {

    // Header that holds connection ID
    public static final String HEADER_CONNECTION_ID = "ConnectionId";
    /**
     * Ids starting with this prefix name a project instead of a stored connection, and the rest of
     * the id is the project name.
     */
    public static final String PREFIX_SUPPORT_PROJECT_NAME = "PROJECT_SUPPORT_";

    private final VConnectionService service;
    private final ProjectService projectService;

    public VConnectionController() {
        service = new VConnectionService();
        projectService = new ProjectService();
    }

    @Override
    public void register() {
        // Spark.path puts /connections in front of every route declared in routes().
        Spark.path("/connections", this::routes);
    }

    private void routes() {
        // POST
        Spark.post("", (req, res) -> create(user(req), req.body()), Json::toJson);

        // GET
        Spark.get("", (req, res) -> getAll(user(req)), Json::toJson);

        Spark.get("/:connection-id", (req, res) -> get(user(req), req.params(":connection-id")), Json::toJson);

        Spark.get("/:connection-id/cluster", (req, res) -> getCluster(user(req), req.params(":connection-id")), Json::toJson);

        // DELETE
        Spark.delete("/:connection-id", (req, res) -> delete(user(req), req.params(":connection-id")), Json::toJson);

        // POST (duplicate)
        Spark.post("/:connection-id/duplicate", (req, res) -> duplicate(user(req), req.params(":connection-id")), Json::toJson);

        // PUT
        Spark.put("/:connection-id", (req, res) -> update(user(req), req.params(":connection-id"), req.body()), Json::toJson);
    }

    private Object getCluster(String user, String connectionId) {
        VConnection connection = validateAndGet(user, connectionId);
        // This also works for project-backed ids, since validateAndGet builds those from the
        // project.
        return connection.getTarget();
    }

    private Object duplicate(String user, String connectionId) throws IOException, CloneNotSupportedException {
        validate(user, connectionId);
        return service.duplicate(connectionId);
    }

    private Object create(String user, String content) throws IOException {
        VConnectionInputOutput connectionInput = Json.fromJson(content, VConnectionInputOutput.class);
        // Input that names neither a found cluster nor a Hive host is rejected before any
        // connection is built.
        validate(connectionInput);

        VConnection connection = new VConnection(connectionInput);
        // The caller is recorded as creator, and whatever service.register returns is sent back.
        connection.setCreator(user);
        return service.register(connection);
    }

    private Object update(String user, String connectionId, String content) throws IOException {
        validate(user, connectionId);

        VConnection connection = validateAndGet(user, connectionId);
        VConnectionInputOutput connectionInput = Json.fromJson(content, VConnectionInputOutput.class);

        validate(connectionInput);

        // The new settings are merged into the loaded connection, which is then stored again under
        // the same id with the caller as creator.
        connection.update(connectionInput);
        connection.setCreator(user);

        service.register(connectionId, connection);

        // This is called only after the new settings are stored, and it gets the connection as
        // updated.
        HiveTransport.invalidatePool(connection);

        return connectionId;
    }

    private Object getAll(String user) {
        Collection<VConnection> connections = service.getAllConnectionsOf(user);
        List<VConnection> masked = new ArrayList<>();
        // Each returned element comes from copyAndHidePassword rather than being the object the
        // service handed out.
        connections.forEach(connection -> masked.add(connection.copyAndHidePassword()));
        return masked;
    }

    private Object get(String user, String connectionId) {
        validate(user, connectionId);
        VConnection connection = validateAndGet(user, connectionId);
        return connection.copyAndHidePassword();
    }

    private Object delete(String user, String connectionId) throws IOException {
        // The connection is loaded before deletion, which also checks that the caller has it, so
        // the object is still at hand for invalidatePool after the service deletes it.
        VConnection connection = validateAndGet(user, connectionId);
        service.delete(connectionId);
        HiveTransport.invalidatePool(connection);
        return connectionId;
    }

    /**
     * Reads user from {@link Token} on request attribute.
     *
     * @param req  Spark request
     * @return user name
     */
    private String user(Request req) {
        Token token = req.attribute(AuthenticationController.USER);
        return token.getUserName();
    }

    /**
     * Validates the user has the connection and it can be used.
     *
     * @param user         User name
     * @param req  Spark request
     * @return connection
     */
    VConnection validateAndGet(String user, Request req) {
        // A missing header gives null, which the empty check in the overload below rejects.
        String connectionId = req.headers(HEADER_CONNECTION_ID);
        return validateAndGet(user, connectionId);
    }

    /**
     * Returns connection based on request ID.
     *
     * @param user         User name
     * @param connectionId Connection UUID
     * @return connection
     */
    @VisibleForTesting
    private VConnection validateAndGet(String user, String connectionId) {

        // Null or empty ids are rejected here; the message names the header even when the id came
        // from a path parameter.
        if (StringUtils.isEmpty(connectionId)) {
            throw new IllegalArgumentException("ConnectionId header was not found.");
        }

        if (connectionId.startsWith(PREFIX_SUPPORT_PROJECT_NAME)) {
            // replaceFirst takes a regex, but the prefix holds only letters and underscores, so it
            // matches literally: "PROJECT_SUPPORT_sales" becomes "sales".
            String projectName = connectionId.replaceFirst(PREFIX_SUPPORT_PROJECT_NAME, "");
            Project project = checkProject(projectService, projectName);
            // A private project is used only by its creator, as the project list shows.
            if (!project.isVisibleBy(user)) {
                throw new UnauthorizedException("You are not able to use the project " + projectName);
            }
            // A project-backed connection is built from the project on each call rather than read
            // from the connection service.
            return VConnection.projectToVConnection(project);
        } else {
            // validate the connection exists and the user has it
            if (!service.exists(connectionId)) {
                throw new NotFoundException("The connection ID requested was not found.");
            }

            // Existence is tested before ownership, so an unknown id gives NotFoundException and
            // one the user does not have gives UnauthorizedException.
            if (!service.hasConnection(user, connectionId)) {
                throw new UnauthorizedException("You are not able to use the connection " + connectionId);
            }

            return service.getConnectionOf(user, connectionId);
        }
    }

    /**
     * Runs every check of validateAndGet and drops the connection, for callers that need only the
     * checks.
     */
    void validate(String user, String connectionId) {
        validateAndGet(user, connectionId);
    }

    /**
     * Same checks, with the id read from the ConnectionId header instead of a path parameter.
     */
    void validate(String user, Request req)  {
        validateAndGet(user, req);
    }

    private void validate(VConnectionInputOutput input) {
        String clusterId = input.getTarget().getClusterId();
        // The cluster is looked up only for a non-empty id. Input passes when a cluster is found
        // or a host is given: clusterId "" with host "h1" passes, while an id that getCluster
        // answers with null plus an empty host fails.
        Cluster cluster = StringUtils.isEmpty(clusterId) ? null : ClusterService.getCluster(clusterId);
        String host = input.getTarget().getHost();

        if (cluster == null && StringUtils.isEmpty(host)) {
            throw new IllegalArgumentException("Invalid cluster name or empty Hive host name.");
        }
    }
}
