package com.zenvatro.controller;

import com.google.common.annotations.VisibleForTesting;
import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.json.output.QueryOutput;
import com.zenvatro.entity.json.output.ResultOutput;
import com.zenvatro.entity.model.Project;
import com.zenvatro.entity.model.cluster.Cluster;
import com.zenvatro.io.json.Json;
import com.zenvatro.service.ClusterService;
import com.zenvatro.service.ProjectService;
import com.zenvatro.service.QueryService;

import io.galactica.jdbc.IZookeeperUrlExtract;
import io.galactica.jdbc.JdbcHook;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Spark;
import spark.resource.AbstractFileResolvingResource;
import spark.resource.ClassPathResourceHandler;
import spark.utils.GzipUtils;

/**
 * Controller that deals with the hosting HTML MonitorApp application
 *
 */
public class MonitorAppController implements Controller {
  private static final Logger LOGGER = LogManager.getLogger(MonitorAppController.class);

  private static final String BASE_MONITOR_RESOURCE = "/monitor";
  private static final String WELCOME_FILE = "index.html";

  private static final String KEY_HOST = "INDEXIMA_HOST";
  private static final String KEY_PORT = "INDEXIMA_PORT";
  private static final String KEY_BASE = "ROUTER_BASE";
  private static final String KEY_NEXT_HOST = "INDEXIMA_NEXT_HOST";

  private static final String APP_BASE_PATTERN =
      "/api/project/%s/monitor/";
  private static final String APP_BASE_INDEXED_PATTERN = "/api/project/%s/%s/monitor/";
  private static final String APP_BASE_REGEX = "/api/project/.*/monitor/.*";
  private static final String APP_BASE_CLUSTER_PATTERN =
      "/api/cluster/%s/monitor/";
  private static final String CONFIGURATION_REQUEST = "show masters";

  /**
   * Monitor HTML application, loaded once on first request.
   */
  private static String APP_MONITOR_HTML = null;

  private final ProjectService projectService = new ProjectService();

  @Override
  public void register() {
    Spark.get("/project/:name/monitor", (req, res) ->
        toWelcomeRoute(res, req.params("name")));
    Spark.get("/project/:name/parameters", (req, res) -> getApiParameters(req.params("name")));
    Spark.get("/project/:name/monitor/", (req, res) -> getMonitor(req, res, req.params("name"), null));
    Spark.get("/project/:name/:index/monitor/", (req, res) ->
        getMonitor(req, res, req.params("name"), req.params("index")));
    Spark.get("/project/:name/monitor/*", (req, res) -> {
      String path = req.uri();
      if (path.matches(APP_BASE_REGEX)) {
        int index = path.indexOf("/monitor/") + "/monitor/".length();
        String redirect = path.substring(0, index) + "#/" + path.substring(index);
        res.redirect(redirect);
      }
      return null; //404
    });
    Spark.get("/cluster/:id/monitor/", (req, res) -> getMonitorByCluster(req, res, req.params("id")));
  }

  /**
   * Get host and port as api parameters
   * @param projectName request url name
   * @return JSON string
   * @throws IOException if the hosts can't be retrieved
   */
  private Object getApiParameters(String projectName) throws IOException {
    if (!projectService.exists(projectName)) {
      throw new IllegalArgumentException("Project " + projectName + " not found");
    }

    Project project = ProjectService.get(projectName).get();
    List<String> hosts = getHostsList(project);
    String host = hosts.isEmpty() ? "" : hosts.get(0);
    String port = String.valueOf(project.getApiPort());

    Map<String, String> params = new HashMap<>();
    params.put("api-host", host);
    params.put("api-port", port);

    return Json.toJson(params);
  }

  /**
   * Redirect to the welcome page.
   * @param res
   * @param name
   * @return
   */
  private Object toWelcomeRoute(Response res, String name) {
    res.redirect(String.format(APP_BASE_PATTERN, name));
    return null;
  }

  /**
   * Get Monitor application
   * @param req
   * @param res
   * @param projectName
   * @param hostIndex
   * @return
   * @throws IOException
   */
  private String getMonitor(Request req, Response res, String projectName, String hostIndex)
      throws IOException {
    loadMonitorApp(req);

    if (!projectService.exists(projectName)) {
      throw new IllegalArgumentException("Project " + projectName + " not found");
    }

    Project project = ProjectService.get(projectName).get();
    List<String> hostsList = getHostsList(project, hostIndex);
    String port = String.valueOf(project.getApiPort());
    String base = String.format(APP_BASE_PATTERN, project.getName());
    String next = null;

    if (hostIndex == null && hostsList.size() > 1) {
      next = String.format(APP_BASE_INDEXED_PATTERN, project.getName(), "1");
    } else if (hostIndex != null){
      next = String.format(APP_BASE_INDEXED_PATTERN, project.getName(), hostIndex);
    }

    writeMonitorApp(req, res, hostsList, port, base, next);

    return "";
  }

  /**
   * Get monitor by cluster. Ask it directly to the query node.
   * @param req HTTP request
   * @param res HTTP response
   * @param clusterId cluster index
   * @return function return
   * @throws IOException if there is a file IO error
   */
  private String getMonitorByCluster(Request req, Response res, String clusterId)
      throws IOException {
    loadMonitorApp(req);

    if (!ClusterService.exists(clusterId)) {
      throw new IllegalArgumentException("Cluster " + clusterId + " not found");
    }

    Cluster cluster = ClusterService.getCluster(clusterId);
    List<String> hostsList = new ArrayList<>();
    hostsList.add(cluster.getHost());

    String port = String.valueOf(cluster.getPort());
    String base = String.format(APP_BASE_CLUSTER_PATTERN, cluster.getId());
    String next = null;

    writeMonitorApp(req, res, hostsList, port, base, next);

    return "";
  }


  private List<String> getHostsList(Project project) throws IOException {
    return getHostsList(project, null);
  }

  /**
   * Return instance host or list
   *
   * @param project project data
   * @param hostIndex index of host to return; if null return all index
   * @return list of hosts
   * @throws IOException when the hosts can't be extracted from the zookeeper URL
   */
  private List<String> getHostsList(Project project, String hostIndex) throws IOException {
    List<String> hostsList;
    if (Configuration.getInstance().isEnableKnoxHostRetrieval()) {
      MonitorHostResult monitorHostResult = getHostsListFromProject(project, hostIndex);
      if (monitorHostResult != NO_RESULT) {
        hostsList = monitorHostResult.hosts;
        project.setApiPort(monitorHostResult.port);
      } else {
        // Fallback to legacy
        hostsList = getHostsListFromProjectLegacy(project, hostIndex);
      }
    } else {
      hostsList = getHostsListFromProjectLegacy(project, hostIndex);
    }
    return hostsList;
  }

  /**
   * Try to return host from jdbcUrl:
   * 1. Zookeeper URL: get all hosts from the zookeeper quorum
   * 2. Non zookeeper URL with port: extract the host part of host:port
   * 3. Non zookeeper URL no port: return an empty list
   */
  private List<String> getHostsListFromProjectLegacy(Project project, String hostIndex)
      throws IOException {
    String jdbcUrl = project.getJdbc();
    IZookeeperUrlExtract extract = JdbcHook.getInstance().getZookeeper();

    List<String> hostsList = new ArrayList<>();
    if (extract.isZookeeperUrl(jdbcUrl)) {
      try {
        List<String> hostList = extract.getHostsList(jdbcUrl);
        if (hostIndex != null) {
          int idx = Integer.parseInt(hostIndex);
          hostsList.add(hostList.get(idx));
        } else {
          hostsList.addAll(hostList);
        }
      } catch (Exception e) {
        throw new IOException(e);
      }
    }
    // is a host url
    else if (jdbcUrl.contains(":")) {
      hostsList.add(jdbcUrl.split(":")[0]);
    }

    return hostsList;
  }

  /**
   * @return return master's IP list or NO_RESULT
   * @see #getHostsList(Project, String)
   */
  @VisibleForTesting
  private MonitorHostResult getHostsListFromProject(Project project, String hostIndex)
      throws IOException {
    try {
      QueryService queryService = new QueryService();
      ResultOutput output = queryService.run(project.getUser(), project, CONFIGURATION_REQUEST);

      if (!output.isError() && output.getFirst().isPresent()) {
        QueryOutput queryOutput = output.getFirst().get();
        List<Object[]> results = queryOutput.getResults();
        ArrayList<String> hosts = new ArrayList<>();
        int port = -1;

        if (hostIndex == null) {
          for (Object[] result : results) {
            hosts.add((String) result[0]);
            port = (int) result[1];
          }
        } else {
          int idx = Integer.parseInt(hostIndex);
          hosts.add((String) results.get(idx)[0]);
          port = (int) results.get(idx)[1];
        }

        return new MonitorHostResult(hosts, port);
      } else {
        return NO_RESULT;
      }
    } catch (Exception e) {
      LOGGER.error("Unable to get configuration from (" + project + ")", e);
      return NO_RESULT;
    }
  }

  private static final MonitorHostResult NO_RESULT = new MonitorHostResult();

  /**
   * Hosts list result with the port where API can be reached
   */
  @VisibleForTesting
  public static class MonitorHostResult {
    List<String> hosts;
    int port;

    public MonitorHostResult() {
      // Empty result
    }

    public MonitorHostResult(List<String> hosts, int port) {
      this.hosts = hosts;
      this.port = port;
    }
  }

  /**
   * Writes Monitor application into response
   * @param req Request registered
   * @param res Response registered
   * @param hosts List of host to query. Will choose the first for the ajax calls.
   * @param port Port where to do ajax queries
   * @param base Host url pattern. Write here the parameter where the host could have been
   *             indexed.
   * @param next Next host base path used on the previous/next buttons
   * @throws IOException When can't write application.
   */
  private void writeMonitorApp(Request req, Response res,
                               List<String> hosts, String port, String base, String next)
      throws IOException {
    res.header("Content-Type", "text/html");

    try (OutputStream wrappedOutputStream =
             GzipUtils.checkAndWrap(req.raw(), res.raw(), false)) {
      String html = APP_MONITOR_HTML;
      // Replace host
      html = html.replace(KEY_HOST, "\"" + (hosts.isEmpty() ? "" : hosts.get(0)) + "\"");
      //Replace port
      html = html.replace(KEY_PORT, "\"" + port + "\"");
      //Replace base
      html = html.replace(KEY_BASE, "\"" + base + "\"");

      if (next != null) {
        html = html.replace(KEY_NEXT_HOST, "\"" + next + "\"");
      }

      IOUtils.write(html, wrappedOutputStream);
    }
  }

  /**
   * Load index.html monitor app in memory from the classpath.
   *
   * @throws IOException when can't read internal resource
   */
  private void loadMonitorApp(Request req) throws IOException {
    if (APP_MONITOR_HTML != null) {
      return;
    }

    LOGGER.info("Try to load " + WELCOME_FILE + " into base classpath " + BASE_MONITOR_RESOURCE
        + "...");
    // hack: send a fake wrapped request to obtain results as if was
    // /index.html
    HttpServletRequest request = new HttpServletRequestWrapper(req.raw()) {
      @Override
      public String getPathInfo() {
        return "/";
      }
    };
    AbstractFileResolvingResource resource = new ClassPathResourceHandler(BASE_MONITOR_RESOURCE,
        WELCOME_FILE).getResource(request);
    try (InputStream in = resource.getInputStream()) {
      APP_MONITOR_HTML = IOUtils.toString(in);
    }
    LOGGER.info("Monitor HTML application was loaded.");
  }
}
