package com.zenvatro.entity.json;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.json.output.Output;
import com.zenvatro.entity.model.cluster.Cluster;
import com.zenvatro.entity.model.cluster.ClusterProvider;

public class ClusterInputOutput implements Output {

	private static final String JDBC_HIVE_URL = "jdbc:hive2://";

	private String id;

	private String name;

	private String status;

	private ClusterProvider provider;

	private String error;

	private String host;

	/**
	 * Kept only if nothing assigns a port; the Cluster constructor always overwrites it.
	 */
	private int port = 9999;

	private String apiSecretKey;

	//hive fields
	private String hiveHost;

	private int hivePort = Configuration.DEFAULT_HIVE_PORT;

	private String hiveParameters;

	//booleans
	private boolean noErrorOnInit;

	private boolean bypassOnInit;

	private int nodeCount;

	public ClusterInputOutput() {
		super();
	}

	/**
	 * The Cluster's status must be non-null, because toString is called on it. Without a client,
	 * nodeCount stays 0. Without a Hive entry, the hive fields keep their defaults: null host and
	 * parameters, and port Configuration.DEFAULT_HIVE_PORT.
	 */
	public ClusterInputOutput(final Cluster cluster) {
		super();

		this.id = cluster.getId();
		this.name = cluster.getName();
		this.status = cluster.getStatus().toString();
		this.error = cluster.getError();
		this.host = cluster.getHost();
		this.provider = cluster.getProvider();
		this.port = cluster.getPort();
		this.apiSecretKey = cluster.getApiSecretKey();

		if (null != cluster.getClient()) {
			this.nodeCount = cluster.getClient().getNodeCount();
		}

		if (cluster.getHive() != null) {
			this.hiveHost = cluster.getHive().getHost();
			this.hivePort = cluster.getHive().getPort();
			this.hiveParameters = cluster.getHive().getParameters();
		}
	}

	/**
	 * Leaves status, error, secret key and the hive fields unset, with hivePort at its default.
	 */
	public ClusterInputOutput(final String id, final String name, final ClusterProvider provider, final String host,
			final int port) {
		this.id = id;
		this.name = name;
		this.provider = provider;
		this.host = host;
		this.port = port;
	}

	public Cluster toCluster() {
		return new Cluster(this);
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public ClusterProvider getProvider() {
		return provider;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getApiSecretKey() {
		return apiSecretKey;
	}

	public void setApiSecretKey(String apiSecretKey) {
		this.apiSecretKey = apiSecretKey;
	}

	public boolean noErrorOnInit() {
		return noErrorOnInit;
	}

	public void setNoErrorOnInit(final boolean noErrorOnInit) {
		this.noErrorOnInit = noErrorOnInit;
	}

	public boolean bypassOnInit() {
		return bypassOnInit;
	}

	public void setBypassOnInit(final boolean bypassOnInit) {
		this.bypassOnInit = bypassOnInit;
	}

	//
	// Hive
	//
	public String getHiveHost() {
		return hiveHost;
	}

	public void setHiveHost(final String hiveHost) {
		this.hiveHost = hiveHost;
	}

	public int getHivePort() {
		return this.hivePort;
	}

	public void setHivePort(final int hivePort) {
		this.hivePort = hivePort;
	}

	public String getHiveParameters() {
		return this.hiveParameters;
	}

	public void setHiveParameters(final String hiveParameters) {
		this.hiveParameters = hiveParameters;
	}

	/**
	 * Parameters are set before the port, so a non-numeric port throws NumberFormatException after
	 * hiveParameters has already changed; hiveHost is left untouched.
	 */
	public void setHiveConfigurationFromJdbcURL(final String jdbcUrl) {
		this.hiveParameters = extractHiveParameters(jdbcUrl);
		this.hivePort = Integer.parseInt(extractHivePort(jdbcUrl));
	}

	public static String extractHiveParameters(final String url) {
		final String tmpUrl = skipHiveUrlPrefix(url);
		final int idxOfFirstSlash = tmpUrl.indexOf("/");
		if (idxOfFirstSlash != -1) {
			return tmpUrl.substring(idxOfFirstSlash + 1);
		} else {
			return "";
		}
	}

	/**
	 * Example: h1:10000,h2:10001/db has its colon at 2, slash at 17 and comma at 8, which is
	 * before the slash, giving 10000. h:10000/db has no comma and also gives 10000. h:10000 has no
	 * slash, so all of the text after the colon is returned. With no colon, the default port is
	 * returned.
	 */
	public static String extractHivePort(final String url) {
		final String tmpUrl = skipHiveUrlPrefix(url);
		final int idx = tmpUrl.indexOf(":");
		if (idx != -1) {
			final int idxSlash = tmpUrl.indexOf("/", idx + 1);
			if (idxSlash == -1) {
				return tmpUrl.substring(idx + 1);
			} else {
				final int idxComma = tmpUrl.indexOf(",", idx);
				if (idxComma == -1 || idxComma > idxSlash) {
					return tmpUrl.substring(idx + 1, idxSlash);
				} else {
					return tmpUrl.substring(idx + 1, idxComma);
				}
			}
		} else {
			return Integer.toString(Configuration.DEFAULT_HIVE_PORT);
		}
	}

	/**
	 * When url contains the prefix anywhere, JDBC_HIVE_URL.length() characters are cut from its
	 * front; otherwise url is returned as is.
	 */
	private static String skipHiveUrlPrefix(final String url) {
		final int idx = url.indexOf(JDBC_HIVE_URL);
		if (idx != -1) {
			return url.substring(JDBC_HIVE_URL.length());
		} else {
			return url;
		}
	}

}
