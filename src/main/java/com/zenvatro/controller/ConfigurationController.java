package com.zenvatro.controller;

import com.zenvatro.entity.model.KerberosConnection;
import com.zenvatro.io.json.Json;
import com.zenvatro.service.ConfigurationService;

import java.io.IOException;

import spark.Request;
import spark.Response;
import spark.Spark;

public class ConfigurationController implements Controller {

	private ConfigurationService configurationService = new ConfigurationService();

	@Override
	public void register() {
		// Update kerberos connection information
		Spark.post("/configuration/kerberos", this::create, Json::toJson);

		// Retrieve kerberos connection information
		Spark.get("/configuration/kerberos", (req, res) -> ConfigurationService.getKerberosConnection(), Json::toJson);
	}

	/**
	 * Update kerberos connection information.
	 *
	 * @param request  user request
	 * @param response server response
	 * @return updated information as a JSON object.
	 */
	public KerberosConnection create(Request request, Response response) {
		try {
			String body = request.body();
			KerberosConnection connection = Json.fromJson(body, KerberosConnection.class);
			// keep only the kerberos user and keytab sent by the client
			connection = new KerberosConnection(connection.getKerberosUser(), connection.getKerberosKeytab());
			// Only the rebuilt connection, holding just the user and keytab, is stored and echoed
			// back. Any other field sent in the body is dropped.
			configurationService.updateKerberosConnection(connection);
			return connection;
		} catch (IOException e) {
			// The unchecked exception keeps the IOException message.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
