/*
 * Five size grades for a cluster, from XS up to XL.
 */
package com.zenvatro.entity.model.cluster;

public enum ClusterSize {
    XS, S, M, L, XL
}
