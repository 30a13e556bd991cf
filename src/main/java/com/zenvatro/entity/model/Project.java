/*
 * Describes a named database connection (JDBC address, credentials, API port, impersonation and
 * privacy flags, creator and cluster), each field with a Gson name, plus a non-serialized map of
 * named queries keyed by query name. Equality, hashing and ordering all use only the name,
 * compared case-insensitively, while isSameConnection compares user, password and JDBC text. Host,
 * port and parameters are parsed from the jdbc string on every call. clone copies the settings
 * through the copy constructor and then adds a clone of each named query.
 */
package com.zenvatro.entity.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.annotations.SerializedName;
import com.zenvatro.configuration.Configuration;

import io.galactica.jdbc.JdbcHook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Defines a project, like a database connection.
 *
 */
public class Project implements Comparable<Project>, Cloneable {

	@SerializedName("name")
	private String name;

	@SerializedName("indexima_jdbc")
	private String jdbc;

	@SerializedName("indexima_user")
	private String user;

	@SerializedName("indexima_pass")
	private String password;

	@SerializedName("indexima_port_logs")
	private int apiPort;

	@SerializedName("indexima_imper")
	private boolean impersonation;

	@SerializedName("indexima_private")
	private boolean priv;

	@SerializedName("indexima_project_creator")
	private String creator;
	
	@SerializedName("indexima_cluster")
	private String cluster = "";

	/**
	 * Transient, so Gson neither writes nor reads it; because a no-argument constructor exists,
	 * the map starts empty.
	 */
	private transient Map<String, NamedQuery> queries = new HashMap<>();

	public Project() {
	}

	public Project(String name) {
		this.name = name;
	}

	/**
	 * Copies only the connection settings and leaves queries as a new empty map, which clone fills
	 * afterwards.
	 */
	public Project(Project p) {
		this.name = p.name;
		this.jdbc = p.jdbc;
		this.user = p.user;
		this.password = p.password;
		this.apiPort = p.apiPort;
		this.impersonation = p.impersonation;
		this.priv = p.priv;
		this.cluster = p.cluster;
		this.creator = p.creator;
	}

	@VisibleForTesting
	public Project(String name, String jdbc, int apiPort) {
		this.name = name;
		this.jdbc = jdbc;
		this.user = "";
		this.password = "";
		this.apiPort = apiPort;
		this.impersonation = false;
		this.priv = false;
		this.cluster = "";
		this.creator = "";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getJdbc() {
		return jdbc;
	}
	
	/**
	 * For a URL that passes the ZooKeeper check, the host part ends at the first slash, so a
	 * comma-separated host list with ports stays whole. Otherwise it ends at the first colon, so
	 * db1:10000/default gives db1. With no separator, or one at index 0, the whole string is
	 * returned.
	 */
	public String getHost() {
		int idx = -1;
		if (JdbcHook.getInstance().getZookeeper().isZookeeperUrl(jdbc)) {
			idx = jdbc.indexOf("/");
		} else {
			idx = jdbc.indexOf(':');
		}
		return idx > 0 ? jdbc.substring(0, idx) : jdbc;
	}

	public int getPort() {		
        // Takes the text between the first colon and the first slash, or up to the end if there is
        // no slash; with no colon, idx is -1 and the slice starts at index 0.
        int idx = jdbc.indexOf(':');
		int idx2 = jdbc.indexOf('/');
		String p = idx2 > 0 ? jdbc.substring(idx + 1, idx2) : jdbc.substring(idx + 1);
		// In case of HA connection, we extract port of the first URL.
		final int firstCommaIdx = p.indexOf(",");
		// Example: h1:10000,h2:10001/db slices to 10000,h2:10001, which the comma cut reduces to
		// 10000.
		if (firstCommaIdx != -1) {
			p = p.substring(0, firstCommaIdx);
		}
        try {
            return Integer.parseInt(p);
        } catch (NumberFormatException nfe) {
            // Any non-numeric slice, including an empty one or a bare host name, falls back to the
            // configured default Hive port.
            return Configuration.DEFAULT_HIVE_PORT;
        }		
	}	

	/**
	 * Returns everything from the first slash on, slash included, such as
	 * /default;transportMode=http; empty when there is no slash or it is the first character.
	 */
	public String getParameters() {
		int idx = jdbc.indexOf('/');
		return idx > 0 ? jdbc.substring(idx) : "";
	}

	/**
	 * Case-insensitive match anywhere in the URL; StringUtils returns false for a null jdbc.
	 */
	public boolean isHTTPUrl() {
		return StringUtils.containsIgnoreCase(jdbc, "transportMode=http");
	}
	
	public void setJdbc(String jdbc) {
		this.jdbc = jdbc;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getApiPort() {
		return apiPort;
	}

	public void setApiPort(int apiPort) {
		this.apiPort = apiPort;
	}

	public boolean isImpersonation() {
		return impersonation;
	}

	public void setImpersonation(boolean impersonation) {
		this.impersonation = impersonation;
	}

	public boolean isPrivate() {
		return priv;
	}

	public void setPrivate(boolean priv) {
		this.priv = priv;
	}

	public String getCluster() {
		return cluster;
	}

	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	/**
	 * Replaces the whole map and drops null entries; Collectors.toMap throws IllegalStateException
	 * if two queries share a name, whereas addNamedQuery silently overwrites.
	 */
	public void setNamedQueries(List<NamedQuery> queries) {
		this.queries = queries.stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toMap(NamedQuery::getName, query -> query));
	}
	
	/**
	 * Returns a read-only snapshot in the map's unordered iteration order; later changes to the
	 * map do not affect it.
	 */
	public List<NamedQuery> getNamedQueries() {
		return Collections.unmodifiableList(new ArrayList<>(queries.values()));
	}

	public NamedQuery getNamedQuery(String name) {
		// Checked first so that an unknown name throws instead of returning null.
		if (!hasNamedQuery(name)) {
			throw new IllegalArgumentException("Unknown query named " + name);
		}
		return queries.get(name);
	}



	public boolean hasNamedQuery(String name) {
		return queries.containsKey(name);
	}

	/**
	 * Visible when the project is not private or the user matches the creator, ignoring case; user
	 * must be non-null, while a null creator simply fails the match.
	 */
	public boolean isVisibleBy(String user) {
		boolean isOwned = user.equalsIgnoreCase(creator);
		return isOwned || !priv;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Project project = (Project) o;
		// Only the lowercased name is compared, so My and my are equal even with different
		// connections; both names must be non-null.
		return Objects.equals(name.toLowerCase(), project.name.toLowerCase());
	}

	@Override
	public int hashCode() {
		return Objects.hash(name.toLowerCase());
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int compareTo(Project o) {
		// Orders by lowercased name, which keeps ordering consistent with equals and hashCode.
		return name.toLowerCase().compareTo(o.name.toLowerCase());
	}

	public boolean isSameConnection(Project o) {
		// Compares credentials and JDBC text exactly, case included, and ignores name, ports and
		// flags.
		return Objects.equals(getUser(), o.getUser()) &&
				Objects.equals(getPassword(), o.getPassword()) &&
				Objects.equals(getJdbc(), o.getJdbc());
	}

	public void addNamedQuery(NamedQuery query) {
		// Overwrites any query already stored under the same name.
		queries.put(query.getName(), query);
	}

	public void removeNamedQuery(String name) {
		queries.remove(name);
	}
	
	@Override
	public Project clone() {
		Project clone = new Project(this);
		// Each query is cloned as well, so edits to the copy's queries leave the original's
		// untouched.
		for(NamedQuery query : queries.values()) {
			clone.addNamedQuery(query.clone());
		}
		return clone;
	}

	/**
	 * Matches getHost for ZooKeeper URLs; otherwise it splits on the colon, so :10000 gives an
	 * empty string where getHost returns :10000 whole.
	 */
	public String extractHostFromJDBCUrl() {
		if (JdbcHook.getInstance().getZookeeper().isZookeeperUrl(jdbc)) {
			int idx = jdbc.indexOf("/");
			return idx > 0 ? jdbc.substring(0, idx) : jdbc;
		} else {
			return jdbc.contains(":") ? jdbc.split(":")[0] : jdbc;
		}
	}
}
