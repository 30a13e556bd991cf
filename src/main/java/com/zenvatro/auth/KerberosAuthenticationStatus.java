package com.zenvatro.auth;

/**
 * Outcome of KerberosAuthenticationProvider.connect.
 */
public enum KerberosAuthenticationStatus {
    /** the same principal's login still holds */
    VALID,
    /** no Kerberos connection is asked for */
    NOT_REQUIRED,
    /** a fresh login was made */
    NEW,
    /** the login failed */
    KO
}
