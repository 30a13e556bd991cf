package com.zenvatro.entity.json.input;

import com.google.gson.annotations.SerializedName;

/**
 * Reads back the "cluster-id" that VConnectionTarget writes.
 */
public class VConnectionTargetInput {

	@SerializedName("cluster-id")
	private String clusterId;

	private String host;

	public String getClusterId() {
		return clusterId;
	}

	public String getHost() {
		return host;
	}
}
