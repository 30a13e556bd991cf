package com.zenvatro.controller;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.json.output.metadata.ColumnOutput;
import com.zenvatro.entity.json.output.metadata.IndexOutput;
import com.zenvatro.entity.json.output.metadata.OldIndexOutput;
import com.zenvatro.entity.json.output.metadata.VersionOutput;
import com.zenvatro.entity.model.cluster.VConnection;
import com.zenvatro.io.json.Json;
import com.zenvatro.service.MetadataService;

import java.util.Collection;
import java.util.List;

import spark.Request;
import spark.Response;
import spark.Spark;

/**
 * This class is responsible for handling all the requests related to Metadata.
 */
public class MetadataController implements Controller {

    private final MetadataService metadataService = new MetadataService();
    private final VConnectionController connectionController = new VConnectionController();

    @Override
    public void register() {
        // Register all routes for this controller

    	// @formatter:off
		Spark.path("/v1", () -> {
			// Runs before every route under /v1, so each request is checked against the current
			// user's connection before its handler runs. getUser needs the USER token here too.
			Spark.before("*", (Request req, Response res) -> connectionController.validate(getUser(req), req));

	        //Retrieve general information about data
			Spark.get("/metadata/version", (req, res) -> getVersion(), Json::toJson);
			
			// retrieve amazon marketplace
			Spark.get("/metadata/aws/marketplace", (req, res) -> isAmazonMarketPlace());
			
			// retrieve trial version
			Spark.get("/metadata/trialversion", (req, res) -> isTrialVersion());
			
			// Retrieve clusterOnly mode
			Spark.get("/metadata/mode/clusterOnly", (req, res) -> isClusterOnlyMode());
			
			// Retrieve cluster mode
			Spark.get("/metadata/mode/cluster", (req, res) -> isClusterMode());
			
			// Retrieve project mode
			Spark.get("/metadata/mode/project", (req, res) -> isProjectMode());
			
			//Retrieve List schemas
			Spark.get("/metadata/schemas", (req, res) -> getSchemas(getUser(req), req), Json::toJson);
			
			//Retrieve list tables
			Spark.get("/metadata/schemas/:schema/tables", (req, res) -> getTables(getUser(req), req, req.params("schema")), Json::toJson);
			
			// Retrieve list of columns
			Spark.get("/metadata/schemas/:schema/tables/:table/columns", (req, res) -> getColumns(getUser(req), req, req.params("schema"), req.params("table")), Json::toJson);
			
			// Retrieve list of table indexes
			Spark.get("/metadata/schemas/:schema/tables/:table/indexes", (req, res) -> getOldIndexes(getUser(req), req, req.params("schema"), req.params("table")), Json::toJson);

			// Serves indexes as IndexOutput. The /indexes route above keeps the OldIndexOutput
			// form.
			Spark.get("/metadata/schemas/:schema/tables/:table/indexes-new", (req, res) -> getIndexes(getUser(req), req, req.params("schema"), req.params("table")), Json::toJson);
		});// @formatter:on
    }

    /**
     * This operation is used to list available databases on Hive cluster.
     * 
     * @param user Current user name
     * @param req  Rest servlet request
     * @return A Json object containing available databases on Hive cluster.
     */
    public List<String> getSchemas(String user, Request req) {
    	// Each handler resolves the connection again, even though the before filter has already
    	// validated it.
    	VConnection vConnection = connectionController.validateAndGet(user, req);
        return metadataService.getSchemas(user, vConnection);
    }

    /**
     * This operation is used to list available tables for given database on Hive
     * cluster.
     * 
     * @param user   Current user name
     * @param req    Rest servlet request
     * @param schema Database name
     * @return A Json object containing available tables for given database on Hive
     *         cluster.
     */
    public List<String> getTables(String user, Request req, String schema) {
    	VConnection vConnection = connectionController.validateAndGet(user, req);
        return metadataService.getTables(user, vConnection, schema);
    }

    /**
     * This operation is used to get information about the table's columns.
     * 
     * @param user   Current user name
     * @param req    Rest servlet request
     * @param schema Database name
     * @param table  Name of the table
     * @return A Json object containing table's columns information.
     */
    private List<ColumnOutput> getColumns(String user, Request req, String schema, String table) {
    	VConnection vConnection = connectionController.validateAndGet(user, req);
		return metadataService.getColumns(user, vConnection, schema, table);
    }

    /**
     * Backs the /indexes route. getIndexes backs /indexes-new.
     */
    private List<OldIndexOutput> getOldIndexes(String user, Request req, String schema, String table) {
    	VConnection vConnection = connectionController.validateAndGet(user, req);
		return metadataService.getOldIndexes(user, vConnection, schema, table);
    }

    private Collection<IndexOutput> getIndexes(String user, Request req, String schema, String table) {
    	VConnection vConnection = connectionController.validateAndGet(user, req);
		return metadataService.getIndexes(user, vConnection, schema, table);
    }

    /**
     * This operation is used to retrieve right version
     * 
     * @return Version object as a JSON file
     */
    public VersionOutput getVersion() {
    	return new VersionOutput(metadataService.getVersion());
    }

    /**
     * Status routes build their JSON by hand and are registered without the Json transformer. This
     * one reflects the configured marketplace flag.
     */
    private String isAmazonMarketPlace(){
    	return "{ \"status\" : " + Configuration.getInstance().isAmazonMarketPlace() + "}";
    }

    /**
     * Trial mode and project mode are fixed to false, while cluster mode and clusterOnly mode are
     * fixed to true. None of these reads the configuration.
     */
    private String isTrialVersion(){
		return "{ \"status\" : false}";
    }

    private String isClusterMode(){
		return "{ \"status\" : true}";
    }

    private String isProjectMode(){
		return "{ \"status\" : false}";
    }

    private String isClusterOnlyMode(){
		return "{ \"status\" : true}";    
    }
}
