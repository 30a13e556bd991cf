/*
 * Wraps a DBCP BasicDataSource as a connection pool whose size and driver class come from the
 * global configuration. The constructor applies these settings at once, so the data source passed
 * in must already carry its URL and credentials. initializeDriver loads the JDBC driver class and
 * only logs an error if it cannot be loaded.
 */
package com.zenvatro.hive;

import com.zenvatro.configuration.Configuration;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HiveConnectionPool {
    private static final Logger LOGGER = LogManager.getLogger(HiveConnectionPool.class);

    /**
     * Connection property name sent to the driver when timeout detection is turned on.
     */
    public static final String CUSTOM_TIMEOUT = "CUSTOM_TIMEOUT";
    private static final String JDBC_GALACTICA_DRIVER_CLASS = "io.galactica.jdbc.Driver";

    private final BasicDataSource datasource;

    public static void initializeDriver() {
        try {
            Class.forName(JDBC_GALACTICA_DRIVER_CLASS);
        } catch (Exception e) {
            LOGGER.error("Fail loading driver '" + JDBC_GALACTICA_DRIVER_CLASS + "'.", e);
        }
    }

    /**
     * Package-private, so pools are built only from this package.
     */
    HiveConnectionPool(final BasicDataSource datasource) {
        this.datasource = datasource;
        applyConfiguration();
    }

    private void applyConfiguration() {
        int maxConnPerPool = Configuration.getInstance().getMaxConnPerPool();
        boolean detectTimeout = Configuration.getInstance().detectTimeout();

        // No idle connections are kept by force; one is opened at start, and at most
        // maxConnPerPool may be borrowed at the same time.
        this.datasource.setMinIdle(0);
        this.datasource.setMaxActive(maxConnPerPool);
        this.datasource.setAccessToUnderlyingConnectionAllowed(false);
        this.datasource.setDriverClassName(JDBC_GALACTICA_DRIVER_CLASS);
        this.datasource.setInitialSize(1);
        
        // The driver sees CUSTOM_TIMEOUT only when timeout detection is on; otherwise the property
        // is absent rather than false.
        if (detectTimeout) {
            this.datasource.addConnectionProperty(CUSTOM_TIMEOUT, "true");
        }
    }

    public Connection getConnection() throws SQLException {
        return datasource.getConnection();
    }

    public void close() throws SQLException {
        datasource.close();
    }
}
