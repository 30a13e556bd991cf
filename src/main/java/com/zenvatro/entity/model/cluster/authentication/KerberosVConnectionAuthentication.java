/*
 * Sets up Kerberos authentication from the principal and keytab held by KerberosConnection. Only
 * the principal goes onto the data source as its user name, with no password. The interface
 * defaults apply, so decryptPassword returns null.
 */
package com.zenvatro.entity.model.cluster.authentication;

import com.zenvatro.entity.model.KerberosConnection;

import org.apache.commons.dbcp.BasicDataSource;

public class KerberosVConnectionAuthentication 
    extends KerberosConnection
    implements VConnectionAuthentication {

    public KerberosVConnectionAuthentication(String user, String keytab) {
        super(user, keytab);
    }

    @Override
    public void authenticate(BasicDataSource source) {
        source.setUsername(super.getKerberosUser());
    }

    @Override
    public VConnectionAuthenticationType getType() {
        return VConnectionAuthenticationType.KERBEROS;
    }

    @Override
    public String getUser() {
        return super.getKerberosUser();
    }
    
}
