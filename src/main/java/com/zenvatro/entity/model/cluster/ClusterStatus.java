/*
 * States a cluster's status field can hold, starting from UNKNOWN or NONE.
 */
package com.zenvatro.entity.model.cluster;

public enum ClusterStatus {
    UNKNOWN, NONE, RUNNING, STARTING, STOPPING, STOPPED, RESTARTING, HOST_NOT_REACHABLE, AUTHENTICATION_FAILURE
}
