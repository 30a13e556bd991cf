/*
 * Holds a Kerberos user and keytab pair under Gson field names and compares instances by both
 * values.
 */
package com.zenvatro.entity.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class KerberosConnection {
	
	/**
	 * Both fields start with this value, so it remains when the no-argument constructor is used
	 * and neither field is assigned later.
	 */
	public static final String UNSPECIFIED_USER = "UNSPECIFIED";

	@SerializedName("kerberos_user")
	private String kerberosUser = UNSPECIFIED_USER;

	@SerializedName("kerberos_keytab")
	private String kerberosKeytab = UNSPECIFIED_USER;

	public KerberosConnection() {
	}

	public KerberosConnection(String kerberosUser, String kerberosKeytab) {
		// Trims surrounding whitespace but passes null through, so this constructor can leave a
		// field null where the other leaves UNSPECIFIED.
		this.kerberosUser = kerberosUser != null ? kerberosUser.trim() : null;
		this.kerberosKeytab = kerberosKeytab != null ? kerberosKeytab.trim() : null;
	}

	public String getKerberosUser() {
		return kerberosUser;
	}
	
	public String getKerberosKeytab() {
		return kerberosKeytab;
	}

	@Override
	public int hashCode() {
		return Objects.hash(kerberosUser, kerberosKeytab);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof KerberosConnection))
			return false;
		KerberosConnection other = (KerberosConnection) obj;
		// Objects.equals treats two nulls as equal, which matches Objects.hash in hashCode.
		return Objects.equals(kerberosUser, other.kerberosUser) && Objects.equals(kerberosKeytab, other.kerberosKeytab);
	}

}
