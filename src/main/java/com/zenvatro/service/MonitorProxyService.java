/*
 * Forwards browser requests to a remote monitor API and copies the status, headers and body back.
 * It authenticates either with a Digest header built from the session user and the cluster's API
 * key, or with a cookie the monitor set earlier. proxy drives the flow: it builds the target
 * request, picks the authentication and runs the call. It retries once with Digest when a stored
 * cookie gets a 401, and saves any new Set-Cookie value in the HTTP session under a key per
 * monitor host and port. resolveMonitorEndpoint finds separately whether a host:port answers over
 * http or https, and caches the answer process-wide in ENDPOINTS.
 */
package com.zenvatro.service;

import com.amazonaws.util.StringUtils;
import com.zenvatro.Zenvatro;
import com.zenvatro.controller.AuthenticationController;
import com.zenvatro.controller.MonitorProxyController;

import io.galactica.digest.Digest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Response;

/**
 * Proxies requests to a remote monitor API.
 */
public class MonitorProxyService {

    /**
     * Outcome of one probe. UNKNOWN_HOST lets resolveMonitorEndpoint skip the https probe when the
     * name does not resolve at all.
     */
    private enum APIStatus {
        OK,
        NOK,
        UNKNOWN_HOST
    }

    private static final Logger LOGGER = LogManager.getLogger(MonitorProxyService.class);

    public static final String AUTHORIZATION = "Authorization";

    /**
     * These headers are not passed on to the target request.
     */
    private static final Set<String> DISABLED_HEADERS = new HashSet<>(Arrays.asList(
            AUTHORIZATION,
            "Content-Length",
            "Host",
            "Cookie"));

    /**
     * all headers starting with this prefix are discarded
     */
    private static final String CORS_PREFIX = "Access-Control";

    /**
     * Maps host:port to their resolved endpoint.
     */
    private static final Map<String, String> ENDPOINTS = new ConcurrentHashMap<>();

    /**
     * Prefix of the session attribute names that hold a monitor cookie. The full name appends
     * host:port, for example Remote-Monitor-Cookie-mon:8080.
     */
    private static final String REMOTE_MONITOR_COOKIE = "Remote-Monitor-Cookie-";

    /**
     * connect timeout in ms.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    /**
     * Forwards the incoming request to the given endpoint and copies the answer back.
     *
     * @param endpoint resolved endpoint
     * @param req      request to forward
     * @param res      response of target host
     */
    public void proxy(String endpoint, Request req, Response res, MonitorProxyController.HttpVerb verb) throws Exception {
        // For POST, the client's query parameters become a form body further down. For every other
        // verb they are appended to the target URL here.
        final URIBuilder builder = new URIBuilder(endpoint);
        if (verb != MonitorProxyController.HttpVerb.POST) {
            copyRequestParams(builder, req);
        }
        org.apache.http.client.fluent.Request request = create(builder, verb);
        if (verb == MonitorProxyController.HttpVerb.POST) {
            copyRequestParams(request, req);
        }
        // Like the controller: both headers, else both query parameters.
        boolean asHeader = req.headers(MonitorProxyController.HTTP_HEADER_MONITOR_HOST) != null && req.headers(MonitorProxyController.HTTP_HEADER_MONITOR_PORT) != null;
        String targetHost = asHeader ? req.headers(MonitorProxyController.HTTP_HEADER_MONITOR_HOST) : req.queryParams(MonitorProxyController.HTTP_HEADER_MONITOR_HOST);
        String targetPort = asHeader ? req.headers(MonitorProxyController.HTTP_HEADER_MONITOR_PORT) : req.queryParams(MonitorProxyController.HTTP_HEADER_MONITOR_PORT);
        // Only a session with a logged-in user may be proxied, and that user name is also the
        // Digest identity below.
        String userFromSession = req.session().attribute(AuthenticationController.USERNAME_SESSION_ATTRIBUTE);
        if (StringUtils.isNullOrEmpty(userFromSession)) {
            throw new Exception("No session attribute found, redirect is not allowed");
        }
        // One cookie is kept per monitor host and port, so several monitors can be used from the
        // same session.
        final String remoteCookie = buildSessionAttributeForCookie(targetHost, targetPort);
        String remoteCookieValue = req.session().attribute(remoteCookie);
        // Without a stored cookie, the call authenticates with Digest using the API key looked up
        // for this host and port. Once the monitor has issued a cookie, that cookie is sent
        // instead.
        if (remoteCookieValue == null) {
            request.setHeader(AUTHORIZATION, "Digest " + Digest.generate(userFromSession, ClusterService.findApiKeyByHostAndPort(targetHost, targetPort)));
        } else {
            request.setHeader("Cookie", remoteCookieValue);
        }
        // Client headers are copied after authentication is set. Authorization and Cookie are in
        // DISABLED_HEADERS, so the client's own values cannot replace the ones just set. The name
        // match is exact.
        copyRequestHeaders(request, req);
        // A non-empty raw body replaces the form entity set for POST, since the fluent request
        // keeps only the last body.
        copyBody(request, req);
        // Each call gets a fresh cookie store, so cookies survive between calls only through the
        // session attribute.
        final Executor ex = Executor.newInstance().use(new BasicCookieStore());
        final org.apache.http.client.fluent.Response r = ex.execute(request);
        final HttpResponse httpResponse = r.returnResponse();
        // A 401 while using a stored cookie means the cookie is no longer accepted, so it is
        // dropped and the call is repeated with Digest. The repeat cannot recurse again, because
        // it runs with no stored cookie.
        if (httpResponse.getStatusLine().getStatusCode() == 401 && remoteCookieValue != null) {
            req.session().removeAttribute(remoteCookie);
            proxy(endpoint, req, res, verb);
            return;
        }
        copyStatus(httpResponse, res);
        // A Set-Cookie value from the monitor is saved for the next call rather than passed to the
        // browser.
        String setCookieResult = copyResponseHeaders(httpResponse, res);
        if (setCookieResult != null) {
            req.session().attribute(remoteCookie, setCookieResult);
        }

        // Only POST, GET, PUT and DELETE get a body written back. Other methods end with status
        // and headers.
        if (shouldCopyResponse(req)) {
            copyResponse(endpoint, httpResponse, res);
        }
    }

    private static String buildSessionAttributeForCookie(String targetHost, String targetPort) {
        return REMOTE_MONITOR_COOKIE + targetHost + ":" + targetPort;
    }

    /**
     * Removes every stored monitor cookie from the session, so the next proxied call to any
     * monitor starts again with Digest.
     */
    public static void cleanMonitorAttributeSessionAttribute(Request req) {
        for (String attribute : req.session().attributes()) {
            if (attribute.startsWith(REMOTE_MONITOR_COOKIE)) {
                req.session().removeAttribute(attribute);
            }
        }
    }

    /**
     * Builds the fluent request for the verb on the URI built so far. A verb not listed in the
     * switch falls back to GET.
     */
    org.apache.http.client.fluent.Request create(URIBuilder builder, MonitorProxyController.HttpVerb verb) throws URISyntaxException {
        switch (verb) {
            case GET:
                return org.apache.http.client.fluent.Request.Get(builder.build());

            case POST:
                return org.apache.http.client.fluent.Request.Post(builder.build());

            case PUT:
                return org.apache.http.client.fluent.Request.Put(builder.build());

            case DELETE:
                return org.apache.http.client.fluent.Request.Delete(builder.build());

            case OPTIONS:
                return org.apache.http.client.fluent.Request.Options(builder.build());

            case HEAD:
                return org.apache.http.client.fluent.Request.Head(builder.build());
        }

        return org.apache.http.client.fluent.Request.Get(builder.build());
    }

    private boolean shouldCopyResponse(Request req) {
        final String method = req.requestMethod().toUpperCase();
        switch (method) {
            case "POST":
            case "GET":
            case "PUT":
            case "DELETE":
                // we should handle 'OPTIONS:, 'HEAD', etc...
                return true;
            default:
                return false;
        }
    }

    private void copyRequestHeaders(org.apache.http.client.fluent.Request request, Request req) {
        for (String header : req.headers()) {
            if (!DISABLED_HEADERS.contains(header)) {
                request.setHeader(header, req.headers(header));
            }
        }
    }

    private void copyRequestParams(URIBuilder builder, Request req) {
        for (String param : req.queryParams()) {
            builder.addParameter(param, req.queryParams(param));
        }
    }

    /**
     * POST variant: the same parameters go out as a UTF-8 URL-encoded form body instead of in the
     * URL.
     */
    private void copyRequestParams(org.apache.http.client.fluent.Request request, Request req) {
        final ArrayList<BasicNameValuePair> form = new ArrayList<>();
        for (String param : req.queryParams()) {
            final BasicNameValuePair v = new BasicNameValuePair(param, req.queryParams(param));
            form.add(v);
        }

        request.bodyForm(form, Consts.UTF_8);
    }

    private void copyBody(org.apache.http.client.fluent.Request request, Request req) {
        if (req.body() != null && !req.body().isEmpty()) {
            request.bodyByteArray(req.bodyAsBytes());
        }
    }

    /**
     * Copies response headers except CORS ones and Set-Cookie. Returns the value of the last
     * header whose name starts with Set-Cookie, or null when there is none, which tells proxy to
     * leave the stored cookie as is.
     */
    private static String copyResponseHeaders(HttpResponse response, Response res) {
        String setCookieResult = null;
        for (Header header : response.getAllHeaders()) {
            if (!header.getName().startsWith(CORS_PREFIX)) {
                if (header.getName().startsWith("Set-Cookie")) {
                    setCookieResult = header.getValue();
                } else {
                    res.header(header.getName(), header.getValue());
                }
            }
        }
        return setCookieResult;
    }

    private static void copyStatus(HttpResponse response, Response res) {
        res.status(response.getStatusLine().getStatusCode());
    }

    /**
     * Buffers the whole entity in memory, then writes it to the raw servlet stream. The output is
     * gzip-compressed unless Zenvatro.noZip says otherwise for this endpoint. Closing the stream
     * in try-with-resources also writes the gzip trailer.
     */
    private static void copyResponse(String endPoint, HttpResponse from, Response to) throws IOException {
        final HttpEntity entity = from.getEntity();
        if (entity == null) {
            return;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        entity.writeTo(baos);
        byte[] bytes = baos.toByteArray();
        boolean noZip = Zenvatro.noZip(endPoint);
        try (OutputStream os = noZip ? to.raw().getOutputStream() : new GZIPOutputStream(to.raw().getOutputStream())) {
            os.write(bytes);
            os.flush();
        }
    }

    /**
     * Discovery of 2 possible endpoints:
     * <ul>
     *      <li>http://host:port</li>
     *      <li>https://host:port</li>
     * </ul>
     * @param host server host
     * @param port server port
     * @return resolved endpoints
     */
    public static String resolveMonitorEndpoint(String host, int port) {
        final String endpoint = String.format("%s:%d", host, port);
        if (ENDPOINTS.containsKey(endpoint)) {
            return ENDPOINTS.get(endpoint);
        }
        final String route = "/api/get/version";
        final String httpPrefix = "http://" + endpoint;
        final String httpsPrefix = "https://" + endpoint;


        // http is tried first. https is tried only if http failed for a reason other than an
        // unresolvable host, because a name that does not resolve for http will not resolve for
        // https either.
        APIStatus status = apiIsUpAndRunning(httpPrefix + route);
        if (status == APIStatus.OK) {
            ENDPOINTS.put(endpoint, httpPrefix);
        } else if (status != APIStatus.UNKNOWN_HOST) {
            if (apiIsUpAndRunning(httpsPrefix + route) == APIStatus.OK) {
                ENDPOINTS.put(endpoint, httpsPrefix);
            }
        }

        // Only successful probes are cached, so an unreachable monitor is probed again on each
        // call.
        if (!ENDPOINTS.containsKey(endpoint)) {
            throw new IllegalArgumentException("Can't resolve " + endpoint + ". Monitor API is not reponding correctly.");
        }

        return ENDPOINTS.get(endpoint);
    }

    /**
     * Check the status of an API by invoking it
     * @param address API endpoint
     * @return status of the api
     */
    private static APIStatus apiIsUpAndRunning(String address) {
        // Connect and socket timeouts are both 5000 ms, so a silent host fails the probe instead
        // of blocking the caller.
        final org.apache.http.client.fluent.Request req = org.apache.http.client.fluent.Request.Get(address)
                .connectTimeout(CONNECT_TIMEOUT)
                .socketTimeout(CONNECT_TIMEOUT);
        try {
            final HttpResponse httpResponse = req.execute().returnResponse();
            // Only status 200 counts as up. Any other status, or an exception other than an
            // unknown host, gives NOK.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                return APIStatus.OK;
            }
        } catch (UnknownHostException exc) {
            LOGGER.warn(String.format("Unknown host '%s' ", address));
            return APIStatus.UNKNOWN_HOST;
        } catch (Exception e) {
            LOGGER.warn(String.format("Ping fail on %s ( %s )", address, e.getMessage()));
        }

        return APIStatus.NOK;
    }

}
