/*
 * Exposes create, read, update, delete and start/stop/restart routes for clusters. Each handler
 * that takes an id first checks it with ClusterService.exists, then delegates and converts the
 * returned Cluster into a ClusterInputOutput for the JSON response. Attach and update parse the
 * request body and pass it through validate first, so a bad name is rejected before the service is
 * called. An unknown id raises IllegalArgumentException, and checked IOExceptions are rethrown
 * unchecked. A small name/value Parameter holder is declared as well.
 */
package com.zenvatro.controller;

import com.zenvatro.entity.json.ClusterInputOutput;
import com.zenvatro.entity.model.cluster.Cluster;
import com.zenvatro.io.json.Json;
import com.zenvatro.service.ClusterService;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import spark.Request;
import spark.Response;
import spark.Spark;

public class ClusterController implements Controller {

	@Override
	public void register() {
		// @formatter:off
		Spark.post("/cluster", this::attach, Json::toJson);
		Spark.delete("/cluster/:id", (req, res) -> detach(req.params("id")), Json::toJson);
		Spark.get("/clusters", (req, res ) -> getClusters(), Json::toJson);
		Spark.get("/cluster/:id", (req, res ) -> getCluster(req.params("id")), Json::toJson);
		Spark.put("/cluster/:id", (req, res) -> updateCluster(req.params("id"), req.body()), Json::toJson);
		Spark.put("/cluster/:id/start", (req, res) -> start(req.params("id")), Json::toJson);
		Spark.put("/cluster/:id/stop", (req, res) -> stop(req.params("id")), Json::toJson);
		Spark.put("/cluster/:id/restart", (req, res) -> restart(req.params("id")), Json::toJson);
		// @formatter:on

	}

	/**
	 * Answers 201 with the cluster the service returns, converted again, rather than echoing the
	 * raw input.
	 */
	public ClusterInputOutput attach(Request request, Response response) {
		try {
			String body = request.body();
			ClusterInputOutput input = Json.fromJson(body, ClusterInputOutput.class);
			validate(input);
			Cluster cluster = ClusterService.attach(input);
			response.status(201);
			return new ClusterInputOutput(cluster);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private Object updateCluster(String id, String content) throws IOException {
		// Existence is checked before parsing, so an unknown id fails even when the body is also
		// invalid.
		if (!ClusterService.exists(id)) {
			throw new IllegalArgumentException("Cluster " + id + " doesn't exists");
		}
		ClusterInputOutput input = Json.fromJson(content, ClusterInputOutput.class);
		validate(input);
		// The stored cluster is fetched again and handed to the service together with the
		// validated input.
		Cluster cluster = ClusterService.update(ClusterService.getCluster(id, true), input);
		return new ClusterInputOutput(cluster);
	}
	
	public String detach(String id) {
		try {
			if (!ClusterService.exists(id)) {
				throw new IllegalArgumentException("Cluster " + id + " doesn't exists");
			} 
			ClusterService.detach(id);
			return "{}";
		} catch (IOException e) {
			throw new RuntimeException(e);
		}	
	}

	public ClusterInputOutput start(String id) {
		if (!ClusterService.exists(id)) {
			throw new IllegalArgumentException("Cluster " + id + " doesn't exists");
		}

		Cluster cluster = ClusterService.start(id);
		return new ClusterInputOutput(cluster);
	}

	public ClusterInputOutput stop(String id) {
		if (!ClusterService.exists(id)) {
			throw new IllegalArgumentException("Cluster " + id + " doesn't exists");
		}

		Cluster cluster = ClusterService.stop(id);
		return new ClusterInputOutput(cluster);
	}

	public ClusterInputOutput restart(String id) {
		if (!ClusterService.exists(id)) {
			throw new IllegalArgumentException("Cluster " + id + " doesn't exists");
		}

		Cluster cluster = ClusterService.restart(id);
		return new ClusterInputOutput(cluster);
	}

	public List<ClusterInputOutput> getClusters() {
		// An empty list from the service gives an empty JSON array.
		return ClusterService.getClusters().stream().map(ClusterInputOutput::new).collect(Collectors.toList());
	}
	
	public ClusterInputOutput getCluster(String id) {
		if (!ClusterService.exists(id)) {
			throw new IllegalArgumentException("Cluster " + id + " doesn't exists");
		}

		Cluster cluster = ClusterService.getCluster(id);
		return new ClusterInputOutput(cluster);
	}
	
	/**
	 * A cluster name must be non-blank, at most 50 characters, and made only of ASCII letters and
	 * digits. For example, "prod01" passes, "prod-01" fails the pattern, and a 51-character name
	 * fails before the pattern is tried.
	 */
	public static void validate(ClusterInputOutput cluster) {
		if(cluster == null ) {
			throw new IllegalArgumentException("Body can't be empty");
		}
		// The blank check comes first, so a null name is rejected here and never reaches length()
		// or Pattern.matches.
		if(StringUtils.isBlank(cluster.getName()) || cluster.getName().length() > 50) {
			throw new IllegalArgumentException("Cluster name can not be empty or larger than 50 characters");
		}
		// Pattern.matches requires the whole name to match, so a single space or accented letter
		// rejects it.
		if(!Pattern.matches("[a-zA-Z0-9]+", cluster.getName())) {
			throw new IllegalArgumentException("Cluster name should only contains letters and digits");
		}
	}

	/**
	 * A plain name/value pair; the no-argument constructor leaves both fields null.
	 */
	public static class Parameter {
		
		private String name;
		
		private String value;
		
		public Parameter() {
			
		}

		public Parameter(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
