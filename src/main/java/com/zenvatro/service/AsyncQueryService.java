package com.zenvatro.service;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.json.output.Output;
import com.zenvatro.entity.json.output.QueryAsyncResultOutput;
import com.zenvatro.entity.json.output.QueryAsyncSubmitedOutput;
import com.zenvatro.entity.json.output.QueryOutput;
import com.zenvatro.entity.json.output.QueryPoolStateOutput;
import com.zenvatro.entity.model.KerberosConnection;
import com.zenvatro.entity.model.Project;
import com.zenvatro.entity.model.cluster.VConnection;
import com.zenvatro.hive.HiveTransport;
import com.zenvatro.query.QueryPool;
import com.zenvatro.query.QuerySplitter;
import com.zenvatro.query.QueryWorker;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AsyncQueryService {

    private static final Logger LOGGER = LogManager.getLogger(AsyncQueryService.class);

    private static final int MAX_CONCURRENT_WORKERS = 100;

    private static final ExecutorService POOL_EXECUTOR = Executors.newCachedThreadPool();

    private static final ExecutorService WORKER_EXECUTOR = Executors.newFixedThreadPool(MAX_CONCURRENT_WORKERS);

    private static final Map<String, QueryPool> WORKER_POOLS = new ConcurrentHashMap<>();

    private static final QueryService queryService = new QueryService();

    private static final WebSocketService ws = new WebSocketService();

    private static final String WS_MSG_RESULTS = "QUERIES_RESULTS";

    private static final String WS_MSG_POOL_STATE = "QUERIES_STATES";

    /**
     * Run async queries.
     *
     * @param user    the user.
     * @param project the project.
     * @param queries the queries.
     * @return generated output.
     */
    @Deprecated
    public QueryAsyncSubmitedOutput runAsync(String user, Project project, List<String> queries) throws IOException {
        return runAsync(user, project, ConfigurationService.getKerberosConnection(), queries);
    }

    /**
     * Run async queries.
     *
     * @param user               the user.
     * @param project            the project.
     * @param kerberosConnection the kerberos conf.
     * @param queries            the queries.
     * @return generated output.
     */
    @Deprecated
    public QueryAsyncSubmitedOutput runAsync(String user, Project project, KerberosConnection kerberosConnection, List<String> queries) throws IOException {
        VConnection vConnection = VConnection.projectToVConnection(project, kerberosConnection);
        return runAsync(user, vConnection, queries);
    }

    /**
     * Run async queries.
     *
     * @param user        the user.
     * @param vConnection the virtual connection.
     * @param queries     the queries.
     * @return generated output.
     */
    public QueryAsyncSubmitedOutput runAsync(String user, VConnection vConnection, List<String> queries) {
        HiveTransport connection = queryService.getConnection(vConnection, true);
        boolean stopOnError = Configuration.getInstance().shouldStopOnErrorInBatchRequest();
        // The connection is opened once and shared by every worker in this pool.
        QueryPool pool = new QueryPool(user, connection, stopOnError);

        // Single-line or comment-only entries are dropped, so the pool may end up with fewer
        // workers than queries, or none at all.
        queries
            .stream()
            .filter(query -> !QuerySplitter.isOneLineOrBlockOfComments(query))
            .forEach(query -> pool.addWorker(QueryWorker.create(user, connection, query, pool, this::sendUpdatePoolState)));

        // The pool is registered before execution starts, so it is already visible when the
        // background run begins; execution removes it again when it ends.
        WORKER_POOLS.put(pool.getId(), pool);
        executePool(pool);

        return new QueryAsyncSubmitedOutput(pool);
    }

    /**
     * Execute all queries.
     *
     * @param pool the query pool.
     */
    private void executePool(QueryPool pool) {
        sendUpdatePoolState(pool);

        // Workers run strictly one after another on this pool thread, because executeWorker blocks
        // on the worker's future. A worker's exception is logged and the loop moves on to the next
        // worker.
        POOL_EXECUTOR.submit(() -> {
            pool.getAll().forEach(worker -> {
                try {
                    executeWorker(worker, pool);
                    sendUpdatePoolState(pool);
                } catch (Exception e) {
                    LOGGER.error("Async query fail.", e);
                }
            });
            // Removal happens before clean(), so a failed clean still leaves the pool
            // unregistered.
            WORKER_POOLS.remove(pool.getId());
            try {
                pool.clean();
            } catch (SQLException e) {
                LOGGER.error("Unable to clean pool", e);
            }
        });
    }

    /**
     * Send the update pool state to socket.
     *
     * @param pool the pool.
     */
    private void sendUpdatePoolState(QueryPool pool) {
        ws.sendDataToUser(pool.getOwner(), WS_MSG_POOL_STATE, new QueryPoolStateOutput(pool));
    }

    /**
     * Execute a single worker.
     *
     * @param queryWorker the query worker.
     * @param pool        the pool.
     * @throws Exception on error.
     */
    private void executeWorker(QueryWorker queryWorker, QueryPool pool) throws Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Execute " + queryWorker.getQuery());
        }

        // WORKER_EXECUTOR holds 100 threads shared by all pools; once they are busy, further
        // workers and result sends queue behind them.
        Future<Output> future = WORKER_EXECUTOR.submit(queryWorker);
        Output output = future.get();

        // Results are pushed on another thread so the next worker can start without waiting for
        // the socket send.
        WORKER_EXECUTOR.submit(() -> sendOutput(output, queryWorker, pool));
    }

    /**
     * Send the specified output to a web socket.
     *
     * @param output      the output.
     * @param queryWorker the query worker.
     * @param pool        the query pool.
     */
    private void sendOutput(Output output, QueryWorker queryWorker, QueryPool pool) {
        // Only QueryOutput results are forwarded; other Output types produce no results message.
        if (output instanceof QueryOutput) {
            QueryAsyncResultOutput asyncOutput = new QueryAsyncResultOutput((QueryOutput) output, queryWorker.getId(),
                    pool.getId());
            ws.sendDataToUser(pool.getOwner(), WS_MSG_RESULTS, asyncOutput);
        }
    }

    /**
     * Shutdown the current instance.
     */
    public static void shutdown() {
        // shutdownNow interrupts blocked future.get calls; the catch in executePool logs them as
        // failed queries.
        POOL_EXECUTOR.shutdownNow();
        WORKER_EXECUTOR.shutdownNow();
    }

}
