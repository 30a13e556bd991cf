package com.zenvatro.controller;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.io.json.Json;
import com.zenvatro.service.AsyncQueryService;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Response;
import spark.Spark;

public class AdminController implements Controller {

	private static final Logger LOGGER = LogManager.getLogger(AdminController.class);

	private static final String DEFAULT_STOP_MESSAGE =
	// @formatter:off
    "{" +
        "\"success\": %s" +
    "}";
	// @formatter:on

	public static final String PATH = "/admin/stop";



	@Override
	public void register() {
		// Stop developer console
		// @formatter:off
    	Spark.get(PATH, (req, res) -> stopDeveloperConsole(req.headers("key"), res), Json::toJson);
    	// @formatter:on
	}

	/**
	 * @return stop result message as a JSON object.
	 */
	public String stopDeveloperConsole(String key, Response response) {

		// if the key is empty, or not the same as properties, then do not stop the console
		if (StringUtils.isEmpty(key) || !Configuration.getInstance().getMonitorApiKey().equals(key)) {
			// Answers 403 when the "key" header is missing, empty or differs from the configured
			// monitor API key. Nothing is shut down in that case.
			response.status(403);
			return String.format(DEFAULT_STOP_MESSAGE, false);
		}

		LOGGER.info("Stopping Developer Console");
		// The query service shuts down before Spark stops. The success message is still returned
		// from this same handler.
		AsyncQueryService.shutdown();
		Spark.stop();

		return String.format(DEFAULT_STOP_MESSAGE, true);
	}
}
