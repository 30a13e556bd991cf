/*
 * Sends one HTTP GET to the admin stop path on the base URI from WebBrowserService, with the
 * configured monitor API key in a "key" header. The response is never read, and any I/O failure is
 * silently dropped.
 */
package com.zenvatro.service;

import com.zenvatro.configuration.Configuration;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdminService {

    private static final Logger LOGGER = LogManager.getLogger(AdminService.class);

    /**
     * Send stop command
     */
    public void sendStopCommand() {
        String path = "/api/admin/stop";
        String uri = WebBrowserService.createURI() + path;
        CloseableHttpClient client = HttpClients.createDefault();
        LOGGER.info("Sending stop command to " + uri);
        HttpGet httpGet = new HttpGet(uri);
        httpGet.addHeader("key", Configuration.getInstance().getMonitorApiKey());
        // Try-with-resources closes both the response and the client, even when execute throws. An
        // IOException is swallowed, so the caller gets no sign that the stop request failed.
        try (client; CloseableHttpResponse response = client.execute(httpGet)) {
            // nothing to do
        } catch (IOException ignoreMe) {
            // nothing to do
        }
    }
}
