/*
 * Points a connection at a cluster, keeping the live Cluster for building data sources and writing
 * only its id to JSON. The cluster field is transient, so a deserialized target carries only the
 * id, and getHive and toDataSource need the cluster to be set.
 */
package com.zenvatro.entity.model.cluster;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.dbcp.BasicDataSource;

public class VConnectionTarget {
    private transient Cluster cluster;
    @SerializedName("cluster-id")
    private String clusterId;

    public VConnectionTarget(Cluster cluster) {
        this.cluster = cluster;
        // A null cluster leaves the id null too.
        this.clusterId = cluster != null ? cluster.getId() : null;
    }

    public void detachCluster() {
        cluster = null;
        clusterId = null;
    }

    public HiveEndPoint getHive() {
        return cluster.getHive();
    }

    public BasicDataSource toDataSource() {
        // Passes the cluster along so that an endpoint with port 0 can fall back to the cluster's
        // host.
        return cluster.getHive().toDataSource(cluster);
    }

    public Cluster getCluster() {
        return cluster;
    }
}
