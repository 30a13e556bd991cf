/*
 * Read-only credentials: username, password, a Kerberos user and keytab bound to the JSON keys
 * kerberos_user and kerberos_keytab, and an encrypted flag. Since there are no setters, the values
 * arrive only through deserialization.
 */
package com.zenvatro.entity.json.input;

import com.google.gson.annotations.SerializedName;

public class VConnectionAuthenticationInput {

	private String username;

	private String password;

	@SerializedName("kerberos_user")
	private String kerberosUser;

	@SerializedName("kerberos_keytab")
	private String keytab;

	private boolean encrypted;

	public VConnectionAuthenticationInput() {
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getKeytab() {
		return keytab;
	}

	public String getKerberosUser() {
		return kerberosUser;
	}

	public boolean isEncrypted() {
		return encrypted;
	}
}
