/*
 * Holds a user name and password and writes both onto a DBCP BasicDataSource, decrypting the
 * password first when it is stored encrypted. The encrypted flag tells decryptPassword whether
 * Crypto.decryptRSA is needed, and encryptPassword sets it only once.
 */
package com.zenvatro.entity.model.cluster.authentication;

import com.zenvatro.configuration.Crypto;

import org.apache.commons.dbcp.BasicDataSource;

public class BasicVConnectionAuthentication
    implements VConnectionAuthentication {

    private String username;
    private String password;
    /**
     * When true, password holds the value Crypto.decryptRSA expects; the three-argument
     * constructor lets a caller pass an already encrypted value.
     */
    private boolean encrypted = false;

    public BasicVConnectionAuthentication(String username, String password) {
        this(username, password, false);
    }

    public BasicVConnectionAuthentication(String username, String password, boolean encrypted) {
        this.username = username;
        this.password = password;
        this.encrypted = encrypted;
    }

    @Override
    public void authenticate(BasicDataSource source) {
        source.setUsername(this.username);
        // The data source gets the plain text, so an encrypted password is decrypted on each call.
        source.setPassword(this.decryptPassword());
    }
    
    @Override
    public VConnectionAuthenticationType getType() {
        return VConnectionAuthenticationType.BASIC;
    }

    @Override
    public synchronized void encryptPassword() {
        // Repeat calls leave the stored value as it is, so it is never encrypted twice.
        if(!encrypted) {
            this.password = Crypto.encryptRSA(password);
            this.encrypted = true;
        }
    }

    @Override
    public synchronized String decryptPassword() {
        if(encrypted) {
            return Crypto.decryptRSA(password);
        } else {
            return password;
        }
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    @Override
    public String getUser() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The encrypted flag is not changed here, so the new value must match the current flag.
     */
    public void setPassword(String password) {
        this.password = password;
    }
    
}
