/*
 * Read-only description of a connection: id, creator, authentication type (JSON key
 * authentication-type), nested credentials, a target, and impersonate and shared flags.
 */
package com.zenvatro.entity.json.input;

import com.google.gson.annotations.SerializedName;
import com.zenvatro.entity.model.cluster.authentication.VConnectionAuthenticationType;

public class VConnectionInputOutput {

	private String id;

	private String creator;

	@SerializedName("authentication-type")
	private VConnectionAuthenticationType authenticationType;

	private VConnectionAuthenticationInput authentication;

	private VConnectionTargetInput target;

	private boolean impersonate;

	/**
	 * Starts true; when Gson builds the object through the implicit no-arg constructor, a missing
	 * shared key leaves it true.
	 */
	private boolean shared = true;

	public String getId() {
		return id;
	}

	public String getCreator() {
		return creator;
	}

	public VConnectionAuthenticationType getAuthenticationType() {
		return authenticationType;
	}

	public VConnectionAuthenticationInput getAuthentication() {
		return authentication;
	}

	public VConnectionTargetInput getTarget() {
		return target;
	}

	public boolean isImpersonate() {
		return impersonate;
	}

	public boolean isShared() {
		return shared;
	}
}
