package com.zenvatro.controller;

import com.zenvatro.service.MonitorProxyService;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Spark;

/**
 * Controller that process proxy requests to show Monitor data
 */
public class MonitorProxyController implements Controller {
  /**
   * Enumerates all HTTP support verbs
   */
  public enum HttpVerb {
    GET,
    POST,
    DELETE,
    PUT,
    OPTIONS,
    HEAD
  }

  private static final Logger LOGGER = LogManager.getLogger(MonitorProxyController.class);
  private static final MonitorProxyService service = new MonitorProxyService();

  public static final String HTTP_HEADER_MONITOR_HOST = "Monitor-Target-Host";
  public static final String HTTP_HEADER_MONITOR_PORT = "Monitor-Target-Port";

  private static final String MONITOR_ROUTE_PATTERN = "%s/api/%s";
  public static final String PATH = "/monitor";

  @Override
  public void register() {
    Spark.path(PATH, () -> {
      String filter = "/*";
      Spark.get(filter, (req, res) -> proxy(req, res, HttpVerb.GET));
      Spark.post(filter, (req, res) -> proxy(req, res, HttpVerb.POST));
      Spark.delete(filter, (req, res) -> proxy(req, res, HttpVerb.DELETE));
      Spark.put(filter, (req, res) -> proxy(req, res, HttpVerb.PUT));
      Spark.options(filter, (req, res) -> proxy(req, res, HttpVerb.OPTIONS));
      Spark.head(filter, (req, res) -> proxy(req, res, HttpVerb.HEAD));
    });
  }

  /**
   * Proxy request to Monitor
   * @param req spark request
   * @param res spark response
   * @param verb HTTP request type
   * @return raw servlet response
   * @throws Exception raised if validation fails or request response failed
   */
  private HttpServletResponse proxy(Request req, Response res, HttpVerb verb) throws Exception {
    boolean asHeader = validate(req);
    String path = getMonitorEndpoint(req, asHeader);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s: %s => %s", req.requestMethod(), req.uri(), path));
    }

    service.proxy(path, req, res, verb);

    // Response data is written by the service, return the raw response
    return res.raw();
  }

  /**
   * Validate request. Returns true when parameters are coming from headers, false if they are
   * coming from query params
   * @param req
   * @return true when parameters are coming from headers, false if they are
   * coming from query params
   */
  private boolean validate(Request req) {
    if (req.headers(HTTP_HEADER_MONITOR_HOST) == null
        || req.headers(HTTP_HEADER_MONITOR_PORT) == null) {
      if (req.queryParams(HTTP_HEADER_MONITOR_HOST) != null
          && req.queryParams(HTTP_HEADER_MONITOR_PORT) != null) {
        return false;
      } else {
        throw new IllegalArgumentException(
            "Please specify Monitor-Target-Host and Monitor-Target-Port as HTTP headers.");
      }
    }

    return true;
  }

  /**
   * Get monitor endpoint used by service. Monitor data is retrieved both from headers or query
   * params. This method will retrieved either.
   * @param req
   * @param asHeader
   * @return
   * @throws IOException
   */
  private String getMonitorEndpoint(Request req, boolean asHeader) throws IOException {
    String path = req.uri();
    String token = MonitorProxyController.PATH;
    int index = path.indexOf(token) + token.length();
    path = path.substring(index + 1);

    String host = asHeader ? req.headers(HTTP_HEADER_MONITOR_HOST) :
        req.queryParams(HTTP_HEADER_MONITOR_HOST);
    String port = asHeader ? req.headers(HTTP_HEADER_MONITOR_PORT) :
        req.queryParams(HTTP_HEADER_MONITOR_PORT);
    String address = service.resolveMonitorEndpoint(host, Integer.parseInt(port));

    return String.format(MONITOR_ROUTE_PATTERN, address, path);
  }
}
