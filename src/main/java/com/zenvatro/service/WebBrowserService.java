/*
 * Opens the desktop browser on the server's own localhost URL at startup, but only when the
 * configuration asks for it and the environment supports browsing; otherwise it logs why it
 * stopped.
 */
package com.zenvatro.service;

import com.zenvatro.configuration.Configuration;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebBrowserService {

    private static final Logger LOGGER = LogManager.getLogger(WebBrowserService.class);
    private static final String LOCALHOST_URL_FORMAT = "%s://localhost:%d";

    public void startBrowser() {
        // Each guard logs and returns early, so nothing throws when the flag is off or no desktop
        // is available.
        if (!Configuration.getInstance().isStartWebBrowser()) {
            LOGGER.info("Launching browser at startup is disable");
            return;
        }

        if (!Desktop.isDesktopSupported()) {
            LOGGER.info("Desktop isn't supported on this environment, we can't launch a browser at startup");
            return;
        }
        if (!Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            LOGGER.info("Browse action isn't supported on this environment, we can't launch a browser at startup");
            return;
        }
        try {
            Desktop.getDesktop().browse(new URI(createURI()));
        } catch (IOException | URISyntaxException e) {
            // createURI is called again here only to build the log message.
            LOGGER.error("Unable to start browser at " + createURI(), e);
        }
    }

    public static String createURI() {
        Configuration conf = Configuration.getInstance();
        int port = conf.getPort();
        String scheme = "http";
        if (conf.isSSL()) {
            port = conf.getSSLPort();
            scheme = scheme + "s";
        }
        return String.format(LOCALHOST_URL_FORMAT, scheme, port);
    }
}
