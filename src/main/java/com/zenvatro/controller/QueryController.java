/*
 * Handles SQL execution requests, running them either synchronously or asynchronously. Both routes
 * parse the JSON body into a QueryInput and reject empty query text. They then resolve a
 * VConnection for the calling user from the request and split the text into separate statements
 * with QuerySplitter. Finally they hand the statement list to the matching service, and Spark
 * serializes the service's result to JSON.
 */
package com.zenvatro.controller;

import com.zenvatro.entity.json.input.QueryInput;
import com.zenvatro.entity.json.output.QueryAsyncSubmitedOutput;
import com.zenvatro.entity.json.output.ResultOutput;
import com.zenvatro.entity.model.cluster.VConnection;
import com.zenvatro.io.json.Json;
import com.zenvatro.query.QuerySplitter;
import com.zenvatro.service.AsyncQueryService;
import com.zenvatro.service.QueryService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import spark.Request;
import spark.Spark;

public class QueryController implements Controller {
  private final QueryService queryService = new QueryService();
  private final AsyncQueryService asyncQueryService = new AsyncQueryService();
  private final VConnectionController connectionController = new VConnectionController();

  @Override
  public void register() {
    Spark.post("/query", (req, res) ->
        run(getUser(req), req, Json.fromJson(req.body(), QueryInput.class)), Json::toJson);
    Spark.post("/query/async", (req, res) ->
        runAsync(getUser(req), req, Json.fromJson(req.body(), QueryInput.class)), Json::toJson);
  }

  /**
   * Returns the submission result from AsyncQueryService instead of query results. Validation and
   * connection lookup run before submission, so a bad body or connection fails the HTTP call
   * itself rather than the background job.
   */
  private QueryAsyncSubmitedOutput runAsync(String user, Request req, QueryInput queryInput) {
    validate(queryInput);
    VConnection vConnection = connectionController.validateAndGet(user, req);
    List<String> queries = QuerySplitter.split(queryInput.query);

    return asyncQueryService.runAsync(user, vConnection, queries);
  }

  /**
   * Does the same validation, connection lookup and splitting as runAsync, but blocks until
   * QueryService returns the ResultOutput.
   */
  public ResultOutput run(String user, Request req, QueryInput queryInput) {
    validate(queryInput);
    VConnection vConnection = connectionController.validateAndGet(user, req);
    List<String> queries = QuerySplitter.split(queryInput.query);

    return queryService.run(user, vConnection, queries);
  }

  private void validate(QueryInput query) {
    // StringUtils.isEmpty only rejects null or "", so whitespace-only query text passes this check
    // and reaches QuerySplitter.
    if (query == null || StringUtils.isEmpty(query.query)) {
      throw new IllegalArgumentException("Query is empty");
    }
  }
}
