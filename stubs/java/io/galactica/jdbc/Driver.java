/*
 * Stand-in for the cluster maker's JDBC driver, which no registry serves. It accepts the
 * jdbc:hive2:// URLs the console builds and hands on to H2 over TCP at the same host and port
 * (the cluster stand-in's SQL server). The statements of the cluster's dialect that H2 does not
 * know are turned into H2 catalog queries; other SQL passes through.
 */
package io.galactica.jdbc;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Driver implements java.sql.Driver {

    public static final String PREFIX = "jdbc:hive2://";
    /** name of the in-memory database the cluster stand-in keeps open */
    public static final String DATABASE = "cluster";

    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern SHOW_SCHEMAS = Pattern.compile("SHOW\\s+(SCHEMAS|DATABASES)", FLAGS);
    /** a quoted name, where a doubled backtick stands for one */
    private static final String NAME = "`((?:[^`]|``)+)`";
    private static final Pattern SHOW_TABLES = Pattern.compile("SHOW\\s+TABLES\\s+IN\\s+(?:" + NAME + "|([^`]+))", FLAGS);
    private static final Pattern DESC = Pattern.compile("DESC(?:RIBE)?\\s+" + NAME + "\\." + NAME, FLAGS);
    private static final Pattern SHOW_INDEXES = Pattern.compile("SHOW\\s+INDEXES\\s+IN\\s+" + NAME + "\\." + NAME + "(\\s+OLD_FORMAT)?", FLAGS);
    private static final Pattern SHOW_MASTERS = Pattern.compile("SHOW\\s+MASTERS", FLAGS);

    private static final String SCHEMAS = "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA ORDER BY 1";
    private static final String TABLES = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? ORDER BY 1";
    private static final String COLUMNS = "SELECT COLUMN_NAME, DATA_TYPE, TABLE_SCHEMA || '.' || TABLE_NAME AS SOURCE,"
            + " COALESCE(REMARKS, '') AS COMMENT FROM INFORMATION_SCHEMA.COLUMNS"
            + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";
    private static final String INDEXES = "SELECT * FROM ("
            + "SELECT INDEX_NAME, 'type' AS INDEX_KEY, INDEX_TYPE_NAME AS INDEX_VALUE FROM INFORMATION_SCHEMA.INDEXES"
            + " WHERE TABLE_SCHEMA = ?1 AND TABLE_NAME = ?2 UNION ALL "
            + "SELECT INDEX_NAME, 'column', COLUMN_NAME FROM INFORMATION_SCHEMA.INDEX_COLUMNS"
            + " WHERE TABLE_SCHEMA = ?1 AND TABLE_NAME = ?2) ORDER BY 1, 2";
    private static final String OLD_INDEXES = "SELECT C.INDEX_NAME AS NAME, T.ROW_COUNT_ESTIMATE AS \"COUNT\","
            + " T.ROW_COUNT_ESTIMATE * COUNT(*) AS SIZE,"
            + " LISTAGG(C.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY C.ORDINAL_POSITION) AS KEYS,"
            + " '' AS \"VALUES\", '' AS AGGREGATES, '' AS PREJOINS"
            + " FROM INFORMATION_SCHEMA.INDEX_COLUMNS C JOIN INFORMATION_SCHEMA.TABLES T"
            + " ON T.TABLE_SCHEMA = C.TABLE_SCHEMA AND T.TABLE_NAME = C.TABLE_NAME"
            + " WHERE C.TABLE_SCHEMA = ? AND C.TABLE_NAME = ? GROUP BY C.INDEX_NAME, T.ROW_COUNT_ESTIMATE ORDER BY 1";
    /** the cluster stand-in lists its masters in this table */
    private static final String MASTERS = "SELECT HOST, PORT FROM CLUSTER.MASTERS ORDER BY 1";
    private static final String UPDATED = "SELECT CAST(? AS BIGINT) AS UPDATED";

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String address = url.substring(PREFIX.length()).split("[/;]")[0].split(",")[0];
        Properties properties = new Properties();
        properties.putAll(info);
        properties.remove("CUSTOM_TIMEOUT");
        properties.putIfAbsent("password", "");
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:tcp://" + address + "/mem:" + DATABASE, properties);
        return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    Object result = invoke(h2, method, args);
                    return result instanceof Statement && "createStatement".equals(method.getName())
                            ? wrap((Statement) result, h2) : result;
                });
    }

    private static Statement wrap(Statement statement, Connection h2) {
        return (Statement) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{Statement.class},
                (proxy, method, args) -> "executeQuery".equals(method.getName())
                        ? executeQuery(statement, h2, (String) args[0]) : invoke(statement, method, args));
    }

    /**
     * Runs a dialect statement as its H2 query; other SQL runs as it is, and a statement without
     * a result set answers its update count.
     */
    private static java.sql.ResultSet executeQuery(Statement statement, Connection h2, String sql) throws SQLException {
        String body = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
        PreparedStatement query;
        Matcher m;
        if (SHOW_SCHEMAS.matcher(body).matches()) {
            query = h2.prepareStatement(SCHEMAS);
        } else if ((m = SHOW_TABLES.matcher(body)).matches()) {
            query = prepare(h2, TABLES, m.group(1) != null ? name(m, 1) : m.group(2));
        } else if ((m = DESC.matcher(body)).matches()) {
            query = prepare(h2, COLUMNS, name(m, 1), name(m, 2));
        } else if ((m = SHOW_INDEXES.matcher(body)).matches()) {
            query = prepare(h2, m.group(3) == null ? INDEXES : OLD_INDEXES, name(m, 1), name(m, 2));
        } else if (SHOW_MASTERS.matcher(body).matches()) {
            query = h2.prepareStatement(MASTERS);
        } else if (statement.execute(sql)) {
            return statement.getResultSet();
        } else {
            query = prepare(h2, UPDATED, String.valueOf(statement.getUpdateCount()));
        }
        query.closeOnCompletion();
        return query.executeQuery();
    }

    private static String name(Matcher m, int group) {
        return m.group(group).replace("``", "`");
    }

    private static PreparedStatement prepare(Connection h2, String sql, String... values) throws SQLException {
        PreparedStatement statement = h2.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setString(i + 1, values[i]);
        }
        return statement;
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * A broken link to the server.
     */
    public boolean isTransportException(Throwable cause) {
        return cause instanceof IOException;
    }

    /**
     * An error raised by the SQL server.
     */
    public boolean isHiveException(Throwable cause) {
        return cause instanceof SQLException;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
