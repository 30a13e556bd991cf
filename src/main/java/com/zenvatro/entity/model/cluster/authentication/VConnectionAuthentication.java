/*
 * Contract for putting credentials onto a DBCP data source; password encryption is optional, with
 * empty and null defaults.
 */
package com.zenvatro.entity.model.cluster.authentication;

import org.apache.commons.dbcp.BasicDataSource;

public interface VConnectionAuthentication {
    
    public VConnectionAuthenticationType getType();
    public void authenticate(BasicDataSource source);
    public String getUser();
    
    /* optional method */
    public default void encryptPassword() {
    }
    
    public default String decryptPassword() {
        return null;
    }
}
