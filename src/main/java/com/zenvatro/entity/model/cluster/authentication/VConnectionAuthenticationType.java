/*
 * Tags which authentication kind a connection uses.
 */
package com.zenvatro.entity.model.cluster.authentication;

public enum VConnectionAuthenticationType {
    BASIC,
    KERBEROS;
}
