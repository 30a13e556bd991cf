/*
 * Immutable holder of the LDAP settings read by LdapAuthenticationProvider: the server URL, an
 * optional domain and an optional user DN pattern containing {0}.
 */
package com.zenvatro.auth;

public class LdapConfig {

    private final String ldapURL;
    private final String domain;
    private final String userDnPattern;

    public LdapConfig(String ldapURL, String domain, String userDnPattern) {
        this.ldapURL = ldapURL;
        this.domain = domain;
        this.userDnPattern = userDnPattern;
    }

    public String getLdapURL() {
        return ldapURL;
    }

    public String getDomain() {
        return domain;
    }

    public String getUserDnPattern() {
        return userDnPattern;
    }
}
