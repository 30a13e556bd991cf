package com.zenvatro.auth;

import org.apache.commons.lang3.StringUtils;

/**
 * Kerberos settings. The SPNEGO value holds the HTTP service principal and its keytab,
 * comma-separated, for example "HTTP/host@REALM,/etc/http.keytab"; blank means no SPNEGO.
 */
public class KerberosConfig {

    private final String principal;
    private final String keytab;

    public KerberosConfig() {
        this("");
    }

    public KerberosConfig(String spnego) {
        String[] parts = StringUtils.defaultString(spnego).split(",", 2);
        this.principal = parts[0].trim();
        this.keytab = parts.length > 1 ? parts[1].trim() : "";
    }

    public boolean isSpnego() {
        return StringUtils.isNotBlank(principal);
    }

    public String getPrincipal() {
        return principal;
    }

    public String getKeytab() {
        return keytab;
    }
}
