/*
 * Starts the web application. It configures the embedded Spark server (address, ports, optional
 * HTTPS with a plain-HTTP redirect listener, WebSocket, static files, CORS preflight), installs a
 * before-filter and exception handlers, loads persisted state, registers the controllers under
 * /api and /api/v1, and opens a browser. Spark settings such as the WebSocket, static files and
 * keystore are applied before the first route is mapped. Every request passes onBefore, which sets
 * headers and optional gzip and attaches the validated token. It then decides between continuing,
 * redirecting to the login view, answering 401, or rewriting page paths to hash routes.
 */
package com.zenvatro;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.controller.AdminController;
import com.zenvatro.controller.AuthenticationController;
import com.zenvatro.controller.ClusterController;
import com.zenvatro.controller.ConfigurationController;
import com.zenvatro.controller.ConnectorController;
import com.zenvatro.controller.Controller;
import com.zenvatro.controller.MetadataController;
import com.zenvatro.controller.MonitorAppController;
import com.zenvatro.controller.MonitorProxyController;
import com.zenvatro.controller.NamedQueryController;
import com.zenvatro.controller.ProjectController;
import com.zenvatro.controller.QueryController;
import com.zenvatro.controller.UserController;
import com.zenvatro.controller.VConnectionController;
import com.zenvatro.controller.WorkbookController;
import com.zenvatro.entity.error.ForbiddenException;
import com.zenvatro.entity.error.NotFoundException;
import com.zenvatro.entity.error.ZenvatroError;
import com.zenvatro.entity.model.Token;
import com.zenvatro.hive.HiveConnectionPool;
import com.zenvatro.io.json.Json;
import com.zenvatro.migration.ClusterMigration;
import com.zenvatro.service.AdminService;
import com.zenvatro.service.AuthenticationService;
import com.zenvatro.service.ClusterService;
import com.zenvatro.service.ConfigurationService;
import com.zenvatro.service.ProjectService;
import com.zenvatro.service.UserService;
import com.zenvatro.service.VConnectionService;
import com.zenvatro.service.WebBrowserService;
import com.zenvatro.service.WebSocketService;
import com.zenvatro.service.WorkbookService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Service;
import spark.Spark;

/**
 * Entry point
 */
public class Zenvatro {

    private static final Logger LOGGER = LogManager.getLogger(Zenvatro.class);

    /**
     * Registered inside the /api path group at startup, so their routes are relative to that
     * prefix.
     */
    private static final List<Controller> controllers = Arrays.asList(
            new AdminController(),
            new ClusterController(),
            new ProjectController(),
            new QueryController(),
            new MetadataController(),
            new NamedQueryController(),
            new UserController(),
            new AuthenticationController(),
            new ConfigurationController(),
            new MonitorProxyController(),
            new MonitorAppController(),
            new ConnectorController()
    );

    /**
     * Registered inside the /api/v1 path group instead.
     */
    private static final List<Controller> controllersV1 = Arrays.asList(
            new WorkbookController(),
            new VConnectionController()
    );

    private static final AuthenticationService authService = new AuthenticationService();
    private static final Configuration config = Configuration.getInstance();

    public static final String PREFIX_API = "/api";
    private static final String PREFIX_API_V1 = "/api/v1";
    private static final String PREFIX_HASH_ROUTING = "/#";
    private static final String ROUTE_LOGIN_VIEW = "/login";

    /**
     * Matched with startsWith, so any path below these prefixes also skips login, e.g.
     * /api/metadata/trialversion/x.
     */
    private static final List<String> NO_AUTH = Arrays.asList(
            PREFIX_API + "/login",
            PREFIX_API_V1 + "/login",
            PREFIX_API + "/sso",
            PREFIX_API_V1 + "/sso",
            PREFIX_API + "/admin/stop",
            PREFIX_API_V1 + "/admin/stop",
            PREFIX_API + "/metadata/aws/marketplace",
            PREFIX_API_V1 + "/metadata/aws/marketplace",
            PREFIX_API_V1 + "/metadata/mode/cluster",
            PREFIX_API_V1 + "/metadata/mode/project",
            PREFIX_API_V1 + "/metadata/mode/clusterOnly",
            PREFIX_API + "/metadata/trialversion",
            PREFIX_API_V1 + "/metadata/trialversion"
    );

    /**
     * Matched as a substring anywhere in the path, so /api/monitor/download/report.csv contains
     * the first entry and is sent without the gzip header.
     */
    public static final List<String> NO_ZIP = Arrays.asList(
            PREFIX_API + "/monitor/download/",
            PREFIX_API + "/download/"
    );

    public static boolean noZip(String path) {
        return NO_ZIP.stream().anyMatch(p -> path.contains(p));
    }

    /**
     * --stop is matched case-insensitively and only asks the running instance to stop; no server
     * is started in that case.
     */
    public static void main(String[] args) {
        if (args != null && args.length >= 1) {
            String command = args[0];
            if ("--stop".equalsIgnoreCase(command)) {
                new AdminService().sendStopCommand();
                return;
            }
        }

        run(config.getPort());
    }

    public static void run(int port) {

        // On failure the server is stopped before rethrowing, so a half-configured server doesn't
        // keep listening.
        try {
            run(config.getHost(), port);
        } catch (Exception e) {
            LOGGER.error("dev console startup problem", e);
            LOGGER.info("stopping web server");
            Spark.stop();
            throw e;
        }
    }

    private static void run(String host, int port) {
        HiveConnectionPool.initializeDriver();

        Spark.ipAddress(host);

        // With SSL the main server listens on the SSL port, and a second Spark instance on the
        // configured plain port redirects every GET to HTTPS; the port argument is used only
        // without SSL.
        if (config.isSSL()) {
            Service http = Service.ignite();
            Spark.port(config.getSSLPort());
            http.port(config.getPort());
            http.get("*", Zenvatro::toHTTPS);
        } else {
            Spark.port(port);
        }

        // Spark requires the WebSocket endpoint to be declared before any route is mapped.
        Spark.webSocket("/api/websocket", WebSocketService.class);

        // Debug mode serves the UI from a directory on disk; otherwise it comes from the classpath
        // root.
        if (Configuration.getInstance().isDebug()) {
            Spark.externalStaticFileLocation(Configuration.getInstance().getExternalFileLocation());
        } else {
            Spark.staticFiles.location("/");
        }

        // An empty Server header hides server details on static responses, matching what onBefore
        // does for routes.
        Spark.staticFiles.header("Server", "");
        Spark.staticFiles.header("SameSite", "Lax");
        if (config.isSSL()) {
            Spark.staticFiles.header("Strict-Transport-Security", "max-age=63072000; includeSubDomains");
        }

        // Failures inside Spark's own launch don't reach run's catch block, so the process exits
        // from here.
        Spark.initExceptionHandler(exception -> {
            LOGGER.error("An error occurred during launch. Server will stop.", exception);
            System.exit(-1);
        });

        // Runs before the first route is mapped, because Spark applies the keystore only when the
        // server starts.
        sslInit();

        // setup CORS headers
        Spark.options("/*", (request, response) -> {
            // Preflight answers echo back whatever headers and methods the browser asked for.
            String accessControlRequestHeaders = request.headers("Access-Control-Request-Headers");
            if (accessControlRequestHeaders != null) {
                response.header("Access-Control-Allow-Headers", accessControlRequestHeaders);
            }
            String accessControlRequestMethod = request.headers("Access-Control-Request-Method");
            if (accessControlRequestMethod != null) {
                response.header("Access-Control-Allow-Methods", accessControlRequestMethod);
            }
            return "OK";
        });

        Spark.before(Zenvatro::onBefore);
        Spark.notFound(Zenvatro::onNotFound);
        // Spark looks up a handler by the exception's class and then its superclasses, so the
        // Exception handler only catches what the three specific ones don't. An
        // IllegalArgumentException, such as ClusterClient's authentication failure, becomes a 400
        // when it reaches a route.
        Spark.exception(NotFoundException.class, (exception, request, response) -> onError(response, exception, 404));
        Spark.exception(IllegalArgumentException.class, (exception, request, response) -> onError(response, exception, 400));
        Spark.exception(ForbiddenException.class, (exception, request, response) -> onError(response, exception, 403));
        Spark.exception(Exception.class, (exception, request, response) -> onError(response, exception, 500));

        // Persisted state is loaded before the controllers register their routes below.
        ConfigurationService.loadKerberos();
        UserService.loadUsers();
        AuthenticationService.loadTokens();
        ClusterService.loadClusters();
        VConnectionService.loadConnections();
        ClusterService.checkEnvironment();

        WorkbookService.loadWorkbooks();
        ProjectService.loadProjects();

        try {
            // A failed migration is logged and startup continues.
            ClusterMigration.migrate();
        } catch (Exception exc) {
            LOGGER.error("Fail during migration.", exc);
        }

        // With SSL this reports the SSL port, since that is what Spark.port was set to.
        LOGGER.info("Starting Developer Console on port " + Spark.port());

        Spark.path(Zenvatro.PREFIX_API, () -> controllers.forEach(Controller::register));
        Spark.path(Zenvatro.PREFIX_API_V1, () -> controllersV1.forEach(Controller::register));

        // Start the browser
        WebBrowserService webBrowserService = new WebBrowserService();
        webBrowserService.startBrowser();
    }

    /**
     * The body is a JSON error object carrying only the exception message, while the log also gets
     * the stack trace.
     */
    private static void onError(Response response, Exception exception, int code) {
        LOGGER.error(exception.getMessage(), exception);
        response.body(Json.toJson(new ZenvatroError(exception.getMessage())));
        response.status(code);
    }

    private static void onBefore(Request request, Response response) {
        // Applied to every matched request; route handlers can still change the content type
        // afterwards.
        response.type("application/json; charset=UTF-8");
        response.header("SameSite", "Lax");
        response.header("Server", ""); // hide server info
        if (config.isSSL()) {
            response.header("Strict-Transport-Security", "max-age=63072000; includeSubDomains");
        }

        // Spark compresses the body itself when the response carries Content-Encoding gzip;
        // download paths are excluded so their bodies stay uncompressed.
        if (isRequestToAPI(request)) {
            String path = request.pathInfo();
            if (!noZip(path)) {
                response.header("Content-Encoding", "gzip");
            }
        }

        // Retrieve auth from header or param
        Token token = authService.validate(getTokenFromRequest(request));
        if (token != null) {
            request.attribute(AuthenticationController.USER, token);
            request.session().attribute(AuthenticationController.USERNAME_SESSION_ATTRIBUTE, token.getUserName());
        }

        if (requireLogin(request)) {
            // Authenticated requests return here, so they skip the hash-routing redirect at the
            // end.
            if (token != null) return;

            // Browser pages and monitor web-app calls go to the login view, while other API calls
            // get a bare 401. For example, an unauthenticated /projects redirects to
            // /#/login?redirect=/projects, while / and /login paths get no redirect parameter.
            if (!isRequestToAPI(request) || isRequestToMonitorWebApp(request)) {
                String redirectTo = PREFIX_HASH_ROUTING + ROUTE_LOGIN_VIEW;
                String askedRoute = request.uri();
                if (!"/".equals(askedRoute) && !askedRoute.startsWith(ROUTE_LOGIN_VIEW)) {
                    redirectTo += "?redirect=" + askedRoute;
                }
                response.redirect(redirectTo);
            } else {
                Spark.halt(401);
            }

            // Without this return a redirected request would still reach checkHashRouting.
            return;
        }

        // Reached only by requests that need no login, such as /login pages, preflights and public
        // API routes.
        checkHashRouting(request, response);
    }

    /**
     * True for API paths whose second segment isn't monitor but that contain /monitor elsewhere.
     * /api/monitor/x splits to "", api, monitor, x and returns false; /api/proxy/monitor returns
     * true.
     */
    private static boolean isRequestToMonitorWebApp(Request request) {
        if (!isRequestToAPI(request)) return false;
        String[] pieces = request.pathInfo().split("/");
        if (pieces.length > 2 && "monitor".equalsIgnoreCase(pieces[2])) return false;
        return request.pathInfo().contains("/monitor");
    }

    private static Object onNotFound(Request request, Response response) {
        // Unmatched page paths get the same hash-route redirect, which hands them to the front-end
        // router.
        checkHashRouting(request, response);
        return null;
    }

    private static void checkHashRouting(Request request, Response response) {
        // Check if attempting to redirect to server routes
        if (isRequestToAPI(request)) return;

        // Check if attempting to redirect to monitor routes
        String route = request.uri();
        // Monitor pages are served as they are, outside the hash router.
        if (route.startsWith("/monitor")) return;

        // Check if attempting to redirect to hash routes
        if (!route.startsWith(PREFIX_HASH_ROUTING)) {
            // For example /projects becomes /#/projects.
            response.redirect(PREFIX_HASH_ROUTING + route);
        }
    }

    /**
     * Returns null when neither the Authorization header nor the token parameter is present.
     */
    private static String getTokenFromRequest(Request request) {
        // User requests with token in header
        String token = request.headers("Authorization");

        // Redirection requests with token in parameter
        if (StringUtils.isEmpty(token)) {
            token = request.queryParams("token");
        }

        return token;
    }

    /**
     * Checks run in order: preflight requests, monitor routes, pages other than the login view,
     * then API routes not listed in NO_AUTH.
     */
    private static boolean requireLogin(Request request) {
        // Options are not authenticated
        if ("OPTIONS".equals(request.requestMethod())) return false;

        // Monitor is not authenticated
        String route = request.pathInfo();
        if (isMonitorRoute(route)) return false;

        // Check if needs to be logged (unless it's the login view or a public API route)
        if (!isRequestToAPI(request)) return !route.startsWith(ROUTE_LOGIN_VIEW);

        boolean noAuth = NO_AUTH.stream().anyMatch(s -> route.startsWith(s));
        return !noAuth;
    }

    private static boolean isRequestToAPI(Request request) {
        // Tests pathInfo, so /api/clusters counts as an API request while /projects does not.
        return request.pathInfo().startsWith(PREFIX_API);
    }

    private static boolean isMonitorRoute(String route) {
        return isUnder(route, "/monitor") || isUnder(route, PREFIX_API + "/monitor");
    }

    private static boolean isUnder(String route, String prefix) {
        // Requires a path boundary: /monitor and /monitor/x match, but /monitoring doesn't.
        return route.equals(prefix) || route.startsWith(prefix + "/");
    }

    public static String toHTTPS(Request req, Response res) {
        // Rebuilds the URL from the requested server name, the SSL port and the request path.
        res.redirect("https://" + req.raw().getServerName() + ":" + config.getSSLPort() + req.raw().getRequestURI());
        return "";
    }

    private static void sslInit() {
        // Without a usable keystore path only a warning is logged, and Spark.secure is never
        // called.
        if (!config.isSSL()) return;

        String location = Configuration.getInstance().getSSLKeyLocation();
        String password = Configuration.getInstance().getSSLKeyPassword();
        if (StringUtils.isBlank(location)) {
            LOGGER.warn("Please specify the SSL key location in ZenvaTro configuration");
            return;
        }
        if (!Files.exists(Paths.get(location))) {
            LOGGER.warn("Specified SSL keystore file '" + location + "' doesn't exist");
            return;
        }

        LOGGER.info("ZenvaTro will use SSL...");
        Spark.secure(location, password, null, null);
    }
}
