/*
 * Ties a connection to a cluster target and a Basic or Kerberos credential, along with owner,
 * sharing and impersonation flags. It is built either from an input object, which looks up the
 * target cluster by id through ClusterService and rebuilds the credential from the declared
 * authentication type, or from a Project, which builds a new Cluster from the project's JDBC URL.
 * The authenticationType field follows the credential's type when set through the constructor or
 * setAuthentication, but update copies it from the input first, because fetchAuthentication
 * switches on it. copyAndHidePassword returns a copy with the Basic password blanked.
 */
package com.zenvatro.entity.model.cluster;

import com.google.gson.annotations.SerializedName;
import com.zenvatro.entity.json.ClusterInputOutput;
import com.zenvatro.entity.json.input.VConnectionInputOutput;
import com.zenvatro.entity.model.KerberosConnection;
import com.zenvatro.entity.model.Project;
import com.zenvatro.entity.model.cluster.authentication.BasicVConnectionAuthentication;
import com.zenvatro.entity.model.cluster.authentication.KerberosVConnectionAuthentication;
import com.zenvatro.entity.model.cluster.authentication.VConnectionAuthentication;
import com.zenvatro.entity.model.cluster.authentication.VConnectionAuthenticationType;
import com.zenvatro.service.ClusterService;
import com.zenvatro.service.ConfigurationService;

import java.util.UUID;

public class VConnection implements Cloneable {
    /**
     * This port text, together with the gateway marker below, is what isKnoxConnection looks for.
     */
    public static final String KNOX_PORT = "8443";
    private static final String KNOX_GATEWAY = "=gateway/";
    private String id;
    private String creator;
    @SerializedName(value = "authentication-type")
    private VConnectionAuthenticationType authenticationType;
    private VConnectionTarget target;
    private VConnectionAuthentication authentication;
    private boolean impersonate;
    private boolean shared;

    public VConnection(String creator, boolean impersonate, boolean shared, VConnectionTarget target, VConnectionAuthentication authentication) {
        // New connections get a random UUID as their id.
        this(UUID.randomUUID().toString(), creator, impersonate, shared, target, authentication);
    }

    private VConnection(String id, String creator, boolean impersonate, boolean shared, VConnectionTarget target, VConnectionAuthentication authentication) {
        this.id = id;
        this.creator = creator;
        this.impersonate = impersonate;
        this.shared = shared;
        this.target = target;
        this.authentication = authentication;
        // Stays null when no authentication is given.
        this.authenticationType = this.authentication != null ? this.authentication.getType() : null;
    }

    public VConnection(final VConnectionInputOutput connectionInput) {
        // Keeps the id from the input instead of generating one.
        this.id = connectionInput.getId();
        update(connectionInput);
    }

    public void update(final VConnectionInputOutput connectionInput) {
        this.creator = connectionInput.getCreator();
        this.impersonate = connectionInput.isImpersonate();
        this.shared = connectionInput.isShared();
        // Must be set, and non-null, before fetchAuthentication, which switches on it.
        this.authenticationType = connectionInput.getAuthenticationType();
        fetchTarget(connectionInput);
        fetchAuthentication(connectionInput);
    }

    public void update(final Cluster cluster) {
        this.target = new VConnectionTarget(cluster);
    }

    private void fetchAuthentication(final VConnectionInputOutput connectionInput) {
        // Only KERBEROS gets a Kerberos credential; every other type, BASIC included, gets a basic
        // one carrying the encrypted flag from the input.
        switch (authenticationType) {
            case KERBEROS:
                String kerberosUser = connectionInput.getAuthentication().getKerberosUser();
                String keytab = connectionInput.getAuthentication().getKeytab();
                authentication = new KerberosVConnectionAuthentication(kerberosUser, keytab);
                break;
            default:
                String username = connectionInput.getAuthentication().getUsername();
                String password = connectionInput.getAuthentication().getPassword();
                boolean encrypted = connectionInput.getAuthentication().isEncrypted();
                authentication = new BasicVConnectionAuthentication(username, password, encrypted);
                break;
        }

    }

    private void fetchTarget(final VConnectionInputOutput connectionInput) {
        String clusterId = connectionInput.getTarget().getClusterId();
        // Finds the cluster by the id carried in the input, through ClusterService.
        Cluster cluster = ClusterService.getCluster(clusterId, true);
        this.target = new VConnectionTarget(cluster);
    }

    public VConnection copyAndHidePassword() {
        // super.clone is shallow, so the copy shares the target and authentication objects with
        // the original until they are reassigned.
        VConnection clone = clone();
        if (clone.authentication.getType().equals(VConnectionAuthenticationType.BASIC)) {
            // Assigns a new object to the copy instead of changing the shared one, so the original
            // keeps its password; the copy holds only the user and an empty password.
            clone.authentication = new BasicVConnectionAuthentication(clone.authentication.getUser(), "");
        }
        return clone;
    }

    public String getCreator() {
        return creator;
    }

    public String getUniqueId() {
        return id;
    }

    public void setUniqueId(String id) {
        this.id = id;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setTarget(VConnectionTarget target) {
        this.target = target;
    }

    public void setAuthentication(VConnectionAuthentication authentication) {
        this.authentication = authentication;
        // Keeps the type field in step with the credential; a null argument throws here.
        this.authenticationType = this.authentication.getType();
    }

    public VConnectionTarget getTarget() {
        return target;
    }

    public VConnectionAuthentication getAuthentication() {
        return authentication;
    }

    @Override
    public VConnection clone() {
        try {
            return (VConnection) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable; wrapping it keeps clone free of
            // checked exceptions.
            throw new RuntimeException(e);
        }
    }

    private boolean isAuthentication(final VConnectionAuthenticationType type) {
        // Reads the credential's own type, not the stored field, and gives false when there is no
        // credential.
        return authentication != null && authentication.getType().equals(type);
    }

    public boolean isKerberos() {
        return isAuthentication(VConnectionAuthenticationType.KERBEROS);
    }

    public VConnectionAuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public boolean isImpersonate() {
        return impersonate;
    }

    public boolean isShared() {
        return shared;
    }

    public static VConnection projectToVConnection(final Project project) {
        // Passes the configured Kerberos connection; the overload below falls back to Basic when
        // it is null.
        return projectToVConnection(project, ConfigurationService.getKerberosConnection());
    }

    public static VConnection projectToVConnection(final Project project,
                                                   final KerberosConnection kerberosConnection) {
        final ClusterInputOutput inputOutput = new ClusterInputOutput();
        final String host = project.extractHostFromJDBCUrl();
        final int port = project.getApiPort();
        inputOutput.setName(project.getCluster());
        inputOutput.setHost(host);
        inputOutput.setPort(port);
        inputOutput.setHiveConfigurationFromJdbcURL(project.getJdbc());
        // A new Cluster with its own random id, built from the host, the API port and the Hive
        // settings parsed from the project's JDBC URL.
        Cluster cluster = new Cluster(inputOutput);
        VConnectionTarget target = new VConnectionTarget(cluster);
        VConnectionAuthentication authentication;
        boolean isKnoxConnection = isKnoxConnection(project.getJdbc());
        // Kerberos is used only when a Kerberos connection exists and the URL is not a Knox
        // gateway; otherwise the project's user and password are used.
        if (kerberosConnection != null && !isKnoxConnection) {
            String user = kerberosConnection.getKerberosUser();
            String keytab = kerberosConnection.getKerberosKeytab();
            authentication = new KerberosVConnectionAuthentication(user, keytab);
        } else {
            authentication = new BasicVConnectionAuthentication(project.getUser(),
                    project.getPassword());
        }
        String name = project.getName();
        // The project name becomes the connection id, and a project that is not private is shared.
        return new VConnection(name, project.getCreator(), project.isImpersonation(), !project.isPrivate()
                , target, authentication);
    }

    private static boolean isKnoxConnection(final String url) {
        // Compares the text between the first ':' and the first '/' with 8443 and also requires
        // '=gateway/'; for 'h:8443/db;httpPath=gateway/x' both hold, so the result is true. If
        // either character is missing, the URL does not count as Knox.
        int idx1 = url.indexOf(":");
        int idx2 = url.indexOf("/");
        if (idx1 == -1 || idx2 == -1)
            return false;
        return KNOX_PORT.equals(url.substring(idx1 + 1, idx2)) && url.contains(KNOX_GATEWAY);
    }

}
