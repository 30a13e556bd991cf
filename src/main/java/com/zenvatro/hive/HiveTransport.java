/*
 * Runs SQL queries against a cluster through pooled JDBC connections, with one pool per
 * VConnection unique id shared by all instances through the static CONNECTION_POOL map. reconnect
 * attaches or builds this instance's pool according to the Kerberos login status. executeQuery
 * tries up to RETRY times, dropping the pool after transport failures or expired sessions so that
 * the next attempt rebuilds it. In long-running mode a single connection is kept across queries
 * until close is called; otherwise each query borrows a connection and returns it.
 */
package com.zenvatro.hive;

import com.zenvatro.auth.KerberosAuthenticationProvider;
import com.zenvatro.auth.KerberosAuthenticationStatus;
import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.json.output.QueryOutput;
import com.zenvatro.entity.model.KerberosConnection;
import com.zenvatro.entity.model.cluster.VConnection;
import com.zenvatro.entity.model.cluster.VConnectionTarget;
import com.zenvatro.entity.model.cluster.authentication.KerberosVConnectionAuthentication;
import com.zenvatro.entity.model.cluster.authentication.VConnectionAuthentication;

import io.galactica.jdbc.JdbcHook;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HiveTransport {
    private static final Logger LOGGER = LogManager.getLogger(HiveTransport.class);

    /**
     * Null means not connected; reconnect fills it before each query.
     */
    private volatile HiveConnectionPool pool;
    private final KerberosAuthenticationProvider provider = new KerberosAuthenticationProvider(Configuration.getInstance().getKerberosConfig());

    /**
     * Keyed by VConnection unique id; an entry is added only after a test connection succeeds.
     */
    private static final Map<String, HiveConnectionPool> CONNECTION_POOL = new ConcurrentHashMap<>();
    private static final int RETRY = 3;
    private static final int SLEEP_BETWEEN_RETRY = 1000;

    /**
     * When true, one connection serves every query and is released only by close.
     */
    private boolean longRunningSession;
    private final VConnection vConnection;

    private final BasicDataSource dataSource;
    /**
     * Used only in long-running mode; forceClose clears it so the next query borrows a new
     * connection.
     */
    private volatile Connection currentConnection;

    public HiveTransport(VConnection vConnection) {
        this(vConnection, false);
    }

    public HiveTransport(VConnection vConnection, boolean longRunningSession) {
        this.vConnection = vConnection;
        this.dataSource = createDataSource(vConnection);
        this.longRunningSession = longRunningSession;
        // Connects at once; a Kerberos failure with no shared pool throws IllegalArgumentException
        // out of the constructor, while other failures only leave pool null.
        reconnect();
    }

    public static void invalidatePool(VConnection vConnection) {
        // Only the shared map entry is removed and closed; the pool field of existing instances is
        // not changed.
        HiveConnectionPool tmpPool = CONNECTION_POOL.remove(vConnection.getUniqueId());
        if (tmpPool != null) {
            closePool(tmpPool);
        }
    }

    public QueryOutput executeQuery(final String user, final String query) throws SQLException {
        // An attempt that asks for a retry returns null; with RETRY at 3, three nulls in a row end
        // in the SQLException below.
        for (int tryNum = 1; tryNum <= RETRY; tryNum++) {
            QueryOutput result = executeQuery(user, query, tryNum);
            if (result != null) return result;
        }
        throw new SQLException("not connected to database");
    }

    private QueryOutput executeQuery(String user, String query, int tryNum) throws SQLException {
        // Does nothing while pool is set; after a reset it rebuilds the pool or attaches the
        // shared one.
        reconnect();

        if (pool == null) {
            throw new SQLException("not connected to database");
        }

        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Running query ... " + query);
        // header line naming the user the query runs as
        if (vConnection.isImpersonate() && containsLineBreak(user)) {
            throw new SQLException("user name must not contain line breaks");
        }

        // Taken once the user is accepted, so the finally block below always gives it back.
        Connection connection = getConnection();
        // For user bob the prefix is --*USER*bob followed by a newline, a SQL comment line placed
        // before the query.
        final String impersonate = vConnection.isImpersonate() ? "--*USER*"+user+"\n" : "";

        try (Statement st = connection.createStatement();
             ResultSet res = st.executeQuery(impersonate + query)) {

            ResultSetMetaData metaData = res.getMetaData();

            List<String> columns = new ArrayList<>(metaData.getColumnCount());
            List<Object[]> results = new ArrayList<>();
            int nbCols = metaData.getColumnCount();

            for (int i = 1; i <= nbCols; i ++) {
                columns.add(metaData.getColumnName(i));
            }

            long nbRows = 0;
            final long maximumResultOutput = Configuration.getInstance().getMaximumResultOutput();
            // Rows past maximumResultOutput are not stored, which caps memory use.
            while (nbRows < maximumResultOutput && res.next()) {
                Object [] row = new Object[nbCols];
                for (int i = 1; i <= nbCols; i++) {
                    row[i - 1] = res.getObject(i);
                }
                results.add(row);
                nbRows++;
            }

            // count the rows left beyond the output limit
            long size = nbRows;
            // Counting goes on only when the limit was reached; with a limit of 100 and 250 rows,
            // 100 rows are stored and size is 250.
            if (nbRows == maximumResultOutput){
                while (res.next()) {
                    size++;
                }
            }

            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Query completed (" + results.size() + " lines)");
            return new QueryOutput(columns, results, size);

        } catch (SQLException e) {
            // The driver classifies the cause; a transport failure always drops the connection and
            // the pool, then returns null to ask for another attempt.
            if (JdbcHook.getInstance().getDriver().isTransportException(e.getCause())) {
                forceCloseConnection(connection);
                handleTransportException(tryNum, e.getCause());
                return null;
            } else if (JdbcHook.getInstance().getDriver().isHiveException(e.getCause())) {
                // Only an expired session is retried; any other Hive error, like any other
                // SQLException, is rethrown.
                if (handleHiveException(connection, tryNum, e.getCause())) return null;
            }
            throw e;
        }
        finally {
            // In long-running mode the connection stays open for later queries.
            if (!longRunningSession && connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Null counts as having no line break; both LF and CR are checked.
     */
    private static boolean containsLineBreak(String value) {
        return value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0);
    }

    private void forceCloseConnection(Connection connection) {
        forceClose(connection);
        resetPool();
    }

    private boolean handleHiveException(Connection connection, int tryNum, Throwable e) {
        // Matched on the message text; dropping the connection and the pool makes the retry open a
        // new session.
        if (e.getMessage() != null && e.getMessage().contains("Invalid SessionHandle")) {
            LOGGER.warn("Hive Server session has timeout. We will try to reconnect to the server and play the query again. Number of retry : " + tryNum);
            forceCloseConnection(connection);
            return true;
        }
        return false;
    }

    private void handleTransportException(int tryNum, Throwable e) {
        LOGGER.info("hive transport exception, restart connections pool");
        // Waits SLEEP_BETWEEN_RETRY milliseconds only when the exception two causes below the one
        // passed reports Connection reset; other transport failures are retried at once.
        if (e.getCause() != null && e.getCause().getCause() != null) {
            Throwable cause = e.getCause().getCause();
            String msg = cause.getMessage();
            if (msg != null && msg.contains("Connection reset")) {
                LOGGER.info("hive transport socket was closed (" + msg + ") retry: (" + tryNum + "/" + RETRY + ")");
                // Restores the interrupt flag instead of losing it; the retry still goes ahead.
                try { Thread.sleep(SLEEP_BETWEEN_RETRY); } catch (InterruptedException ignore) { Thread.currentThread().interrupt(); }
            }
        }
    }

    /**
     * Both this instance's pool and whatever the map holds for its key are closed and dropped, so
     * the next reconnect finds neither and builds a new pool.
     */
    private void resetPool() {
        closePool(pool);
        pool = null;
        String key = vConnection.getUniqueId();
        HiveConnectionPool tmpPool = CONNECTION_POOL.remove(key);
        if (tmpPool != null) {
            closePool(tmpPool);
        }
    }

    /**
     * Ignores null and only logs close failures, so cleanup callers always carry on.
     */
    private static void closePool(HiveConnectionPool pool) {
        if (pool == null) {
                return;
        }
        try {
            pool.close();
        } catch (SQLException e) {
            LOGGER.error("unable to close pool", e);
        }
    }

    /**
     * Short sessions borrow a new connection on each call; in long-running mode the lock makes
     * concurrent first callers share one connection.
     */
    private Connection getConnection() throws SQLException {
        if (!longRunningSession) {
            return pool.getConnection();
        }
        synchronized(this) {
            if (currentConnection == null) {
                currentConnection = pool.getConnection();
            }
            return currentConnection;
        }
    }

    /**
     * Only the kept connection is closed; the shared pool stays open for other instances.
     */
    public void close() throws SQLException {
        if (longRunningSession && currentConnection != null) {
            currentConnection.close();
            currentConnection = null;
        }
    }

    private void forceClose(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            if (!connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            LOGGER.error("Unable to close connection", e);
        }
        // Cleared even when the connection passed in was not the kept one, so long-running mode
        // borrows again next time.
        currentConnection = null;
    }

    private void reconnect() {
        // Returns at once while connected, so a pool is chosen only on the first call or after a
        // reset.
        if (pool != null) {
            return;
        }
        try {
            String key = vConnection.getUniqueId();
            HiveConnectionPool connPool = CONNECTION_POOL.get(key);

            // Null for connections without Kerberos, and still passed to the provider.
            KerberosConnection kerberosConnection = getKerberosConnection(vConnection);
            KerberosAuthenticationStatus kerberosStatus = provider.connect(kerberosConnection);
            // With no shared pool, only KO blocks creation; any other status builds and registers
            // a new pool.
            if (connPool == null) {
                if (kerberosStatus == KerberosAuthenticationStatus.KO) {
                    LOGGER.error("Unable to connect to ("+ dataSource.getUrl() +")");
                    pool = null;
                    throw new IllegalArgumentException("Unable to connect to kerberos with principal ("+kerberosConnection.getKerberosUser()+") keytab ("+kerberosConnection.getKerberosKeytab()+")");
                }
                createAndRegisterPool(key);
            } else {
                // NEW marks a fresh Kerberos login, so the shared pool is closed and replaced; KO
                // and any other status leave pool null.
                switch (kerberosStatus) {
                    case VALID:
                    case NOT_REQUIRED:
                        pool = connPool;
                        break;
                    case NEW:
                        closePool(connPool);
                        createAndRegisterPool(key);
                        break;
                    default:
                        pool = null;
                        break;
                }
            }
        } catch (IllegalArgumentException e) {
            // Rethrown so the Kerberos failure reaches the caller; any other failure is logged and
            // leaves pool null.
            throw e;
        } catch (Exception e) {
            pool = null;
            LOGGER.error("Can't connect to quartzline cluster with url " + dataSource.getUrl(), e);
        }
    }

    private KerberosConnection getKerberosConnection(VConnection vConnection) {
        if(!vConnection.isKerberos()){ 
            return null;
        }
        // The cast relies on isKerberos being true only when the authentication is the Kerberos
        // kind.
        KerberosVConnectionAuthentication auth = (KerberosVConnectionAuthentication) vConnection.getAuthentication();
        String user = auth.getKerberosUser();
        String keytab = auth.getKerberosKeytab();
        return new KerberosConnection(user, keytab); 
    }

    private BasicDataSource createDataSource(VConnection vConnection) {
        VConnectionTarget target = vConnection.getTarget();
        VConnectionAuthentication authentication = vConnection.getAuthentication();
        // Credentials are applied once here, and every pool this instance creates wraps this same
        // data source.
        BasicDataSource source = target.toDataSource();
        authentication.authenticate(source);
        
        return source;
    }

    private void createAndRegisterPool(String key) throws SQLException {
        // A test borrow checks the connection before the pool is shared; if the borrow throws, the
        // map stays unchanged and the catch in reconnect sets pool back to null.
        pool = new HiveConnectionPool(dataSource);
        Connection conn = pool.getConnection();
        conn.close();
        // Replaces any earlier entry for the key, as in the NEW case.
        CONNECTION_POOL.put(key, pool);
    }
}
