/*
 * The platforms a cluster can run on; configure singles out STANDALONE.
 */
package com.zenvatro.entity.model.cluster;

public enum ClusterProvider {
    AWS,
    AZURE,
    GCP,
    STANDALONE,
    YARN
}
