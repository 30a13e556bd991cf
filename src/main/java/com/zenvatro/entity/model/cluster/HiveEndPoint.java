/*
 * An immutable Hive host, port and parameter string, serialized under hyphenated JSON names, that
 * turns itself into a pooled JDBC data source. toDataSource first makes the parameter text into a
 * path that starts with '/', then picks one of three URL shapes: the owning cluster's host with
 * the default Hive port when port is 0, a ZooKeeper host list with ports filled in, or plain
 * host:port.
 */
package com.zenvatro.entity.model.cluster;

import com.google.gson.annotations.SerializedName;
import com.zenvatro.configuration.Configuration;

import io.galactica.jdbc.JdbcHook;

import org.apache.commons.dbcp.BasicDataSource;

public class HiveEndPoint {
    @SerializedName(value = "hive-host")
    private final String host;
    @SerializedName(value = "hive-port")
    private final int port;
    @SerializedName(value = "hive-parameters")
    private final String parameters;

    public HiveEndPoint(final String host, final int port, final String parameters) {
        this.host = host;
        this.port = port;
        this.parameters = parameters;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getParameters() {
        return parameters;
    }

    public String getURLPrefix() {
        return "jdbc:hive2://";
    }

    public BasicDataSource toDataSource(final Cluster cluster) {
        BasicDataSource dataSource = new BasicDataSource();
        // Null parameters count as empty; an empty string splits into one empty segment with no
        // '=', so it becomes just '/'.
        String param = parameters == null ? "" : parameters;
        if (!param.startsWith("/")) {
            param = getSchemaSeparator(param) + param;
        }
        if (port == 0) {
            // Port 0 means unset, so the owning cluster's host is used instead of this endpoint's
            // host.
            dataSource.setUrl(getURLPrefix() + cluster.getHost() + ":" + Configuration.DEFAULT_HIVE_PORT + param);
        } else {
            if (JdbcHook.getInstance().getZookeeper().isZookeeperUrl(param)) {
                // append the port to every host that doesn't carry one
                String zooHosts = rewriteZooHosts();
                dataSource.setUrl(getURLPrefix() + zooHosts + param);
            } else {
                dataSource.setUrl(getURLPrefix() + host + ":" + port + param);
            }
        }

        return dataSource;
    }

    private String getSchemaSeparator(final String param) {
        // A first segment without '=' is read as a schema name: 'default;ssl=true' becomes
        // '/default;ssl=true', while 'ssl=true' becomes '/;ssl=true'.
        if (paramStartsWithSchema(param)) {
            return "/";
        }
        return "/;";
    }

    private boolean paramStartsWithSchema(String param) {
        String[] segments = param.split(";");
        return !segments[0].contains("=");

    }

    private String rewriteZooHosts() {
        StringBuilder builder = new StringBuilder();
        String[] hosts = host.split(",");
        for (String h : hosts) {
            if (builder.length() > 0) builder.append(",");
            // Entries that already name a port are kept; with port 10000, 'a,b:2181' becomes
            // 'a:10000,b:2181'.
            if (h.contains(":"))
                builder.append(h);
            else
                builder.append(h).append(":").append(port);
        }
        return builder.toString();
    }

}
