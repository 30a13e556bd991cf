/*
 * Serves a Tableau data source (TDS) file for one schema and table over the user's validated
 * VConnection. getTableauTDS resolves the connection and its cluster and has generateTDS fill a
 * classpath template into a temp file. The template is chosen by the configured driver class. The
 * handler then streams that file into the raw servlet response as an attachment. generateTDS
 * substitutes placeholders line by line with the Hive host, port, transport, user and names.
 * Because the body is written directly to the raw output, the handler returns null on success and
 * a JSON error string when an IOException occurs.
 */
package com.zenvatro.controller;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.model.cluster.Cluster;
import com.zenvatro.entity.model.cluster.VConnection;
import com.zenvatro.io.json.Json;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Spark;

/**
 * Controller to download connectors.
 */
public class ConnectorController implements Controller {
	
    /**
     * Values substituted for $TRANSPORT: "2" when the Hive JDBC parameters request HTTP, "1"
     * otherwise.
     */
    public static final String TABLEAU_TRANSPORT = "1";
    public static final String TABLEAU_TRANSPORT_HTTP = "2";

	/**
	 * Shared by every request; used only to validate and fetch the caller's connection.
	 */
	private static final VConnectionController connectionController = new VConnectionController();
    private static final Logger LOGGER = LogManager.getLogger(ConnectorController.class);
    /**
     * The %s receives Json.toJson of the exception message, so the message appears as a JSON
     * value.
     */
    private static final String ERROR_MESSAGE = "{\"error\": %s}";

    /** Tableau TDS download URL. */
    public static final String PATH = "/connector/tds/:schema/:table";

    /** TDS template resource path. */
    private static final String TABLEAU_TEMPLATE = "tableau/template_%s.tds";

	@Override
	public void register() {
		// @formatter:off
		Spark.get(PATH, (req, res) -> getTableauTDS(req, req.params(":schema"), req.params(":table"), res));
		// @formatter:on
	}
	
    /**
     * Retrieve Tableau TDS file
     * 
     * @param response Servlet response
     */
	public String getTableauTDS(Request req, String schema, String table, Response response) {
		// getUser expects the authenticated Token on the request; the connection's target cluster
		// supplies the Hive endpoint.
		VConnection vConnection = connectionController.validateAndGet(getUser(req), req);
		Cluster cluster = vConnection.getTarget().getCluster();

        // For example, unique id 7 and table sales give tableau_7_sales.tds.
        String fileName = String.format("tableau_%s_%s.tds", vConnection.getUniqueId(), table);
        try {
            // The temp file is deleted in the finally block whether or not the generation and the
            // copy succeed.
            File f = File.createTempFile("tableau", ".tds");
            try {
                generateTDS(vConnection.getAuthentication().getUser(), f, schema, table, cluster);

                // Configure response
                // @formatter:off
                response.raw().setContentType("text/plain; charset=UTF-8");
                response.raw().setHeader("Content-Disposition", "attachment; filename=" + fileName);
                response.raw().setHeader("Content-Encoding", null);
                // @formatter:on

		        // Write TDS content into the response
		        try (OutputStream outputStream = new BufferedOutputStream(response.raw().getOutputStream());
		                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(f))) {

		            // Copies in 1 KB chunks while read returns a positive count;
		            // try-with-resources closes both streams before the finally block deletes the
		            // file.
		            byte[] buffer = new byte[1024];

		            int len;
		            while ((len = bufferedInputStream.read(buffer)) > 0) {
		                outputStream.write(buffer, 0, len);
		            }
		        }
            } finally {
            	f.delete();
            }			
        } catch (IOException exc) {
        	return String.format(ERROR_MESSAGE, Json.toJson(exc.getMessage()));
        }
		// Success returns null because the TDS bytes were already written through the raw output
		// stream.
		return null;
	}

    private void generateTDS(String user, File f, String schema, String table, Cluster cluster) throws IOException {
        // The configured driver class picks the template, so a driver value d loads
        // tableau/template_d.tds from the classpath; the same value is also substituted for
        // $DRIVER.
        String driver = Configuration.getInstance().getTdsDriverClass();
        String tmpl = String.format(TABLEAU_TEMPLATE, driver);
        URL scriptUrl = getClass().getClassLoader().getResource(tmpl);
        // Without the template, the method logs and returns without writing anything to the file.
        if (scriptUrl == null) {
            LOGGER.error("TDS file '" + tmpl + "' is not found, cannot create configuration home.");
            return;
        }
        
        // $ID is the current time in milliseconds written in hex, so it differs between downloads.
        String id = Long.toHexString(System.currentTimeMillis());
        String jdbc = cluster.getHive().getParameters();
        String host = cluster.getHive().getHost();
        int port = cluster.getHive().getPort();

        // default Hive port
        if(port == 0) {
        	// A port of 0 is treated as unset.
        	port = Configuration.DEFAULT_HIVE_PORT;
        }

        // HTTP mode is detected by a plain substring search of the JDBC parameters; null
        // parameters mean the default transport.
        boolean isHTTP = jdbc != null && jdbc.contains("transportMode=http");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(scriptUrl.openStream(), StandardCharsets.UTF_8))) {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(f, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each placeholder is replaced everywhere in the line with literal text;
                    // String.replace does no regex matching or escaping.
                    writer.write(line
                            .replace("$SCHEMA", schema)
                            .replace("$TABLE", table)
                            .replace("$USER", user)
                            .replace("$ID", id)
                            .replace("$DRIVER", driver)
                            .replace("$TRANSPORT", isHTTP ? TABLEAU_TRANSPORT_HTTP : TABLEAU_TRANSPORT)
                            .replace("$CLUSTER", cluster.getName())
                            .replace("$SERVER", host)
                            .replace("$PORT", String.valueOf(port))
                    );
                }
            }
        }
    }

}
