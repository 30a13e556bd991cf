package com.zenvatro.auth;

/**
 * Sign-in kind, chosen by ZENVATRO_LOGIN.
 */
public enum AuthenticationType {
    BASIC,
    LDAP,
    KERBEROS
}
