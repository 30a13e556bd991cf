package com.zenvatro.service;

import com.zenvatro.entity.error.ZenvatroError;
import com.zenvatro.entity.json.output.ResultOutput;
import com.zenvatro.entity.model.Project;
import com.zenvatro.entity.model.cluster.VConnection;
import com.zenvatro.hive.HiveTransport;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The service responsible for invoking indexima server with provided queries. Basically
 * a wrapper for {@link HiveTransport} and {@link ResultOutput}.
 */
public class QueryService {

    private static final Logger LOGGER = LogManager.getLogger(QueryService.class);

    /**
     * Run a single query from the given project.
     * @param user    user initiating the request
     * @param project project to run the query with
     * @param query   query to run
     * @return the result of the query
     * @deprecated transform it to VConnection
     */
    @Deprecated
    public ResultOutput run(String user, Project project, String query) throws IOException {
        final VConnection vConnection = VConnection.projectToVConnection(project, ConfigurationService.getKerberosConnection());
        return run(user, vConnection, query);
    }

    /**
     * Run a single query on the given connection.
     * @param user    user initiating the request
     * @param vConnection connection to run the query with
     * @param query   query to run
     * @return the result of the query
     */
    public ResultOutput run(String user, VConnection vConnection, String query) {
        return run(user, vConnection, Collections.singletonList(query));
    }

    /**
     * Run a list of queries on the given connection.
     * @param user    user initiating the request
     * @param vConnection connection to run the queries with
     * @param queries queries to run
     * @return the result of the query
     */
    public ResultOutput run(String user, VConnection vConnection, List<String> queries) {
        final HiveTransport connection = getConnection(vConnection, false);
        final ResultOutput output = new ResultOutput();

        for (String query : queries) {
            try {
                output.add(connection.executeQuery(user, query));
            } catch (Exception e) {
                LOGGER.warn("Query " + query + " fails");
                output.add(new ZenvatroError(e.getMessage()));
            }
        }

        return output;
    }

    public HiveTransport getConnection(VConnection vConnection, boolean longRunningSession) {
        try {
            return new HiveTransport(vConnection, longRunningSession);
        } catch (Exception e) {
            throw new RuntimeException("Can't connect to the Indexima server.", e);
        }
    }

}
