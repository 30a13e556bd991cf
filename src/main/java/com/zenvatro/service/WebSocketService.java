/*
 * Jetty WebSocket endpoint that records each open session against the user named by the token the
 * client supplies on connect, and pushes JSON messages to all of that user's open sessions. The
 * session map is static, so sendDataToUser on any instance reaches sessions opened through others.
 * connected adds entries, closed removes them, and error only logs.
 */
package com.zenvatro.service;

import com.zenvatro.entity.model.Token;
import com.zenvatro.io.json.Json;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

@WebSocket
public class WebSocketService {

    private static final Logger LOGGER = LogManager.getLogger(WebSocketService.class);
    /**
     * Maps each session to its user name; it is static and concurrent so connect and close
     * callbacks and senders can all share it.
     */
    private static final Map<Session, String> sessions = new ConcurrentHashMap<>();
    private static final String SESSION_TOKEN = "token";

    private static final AuthenticationService authService = new AuthenticationService();

    @OnWebSocketConnect
    public void connected(Session session) throws IOException {
        Map<String, List<String>> params = session.getUpgradeRequest().getParameterMap();
        // Without a "token" query parameter, the client gets a JSON error and the session is
        // closed without ever being recorded.
        if (!params.containsKey(SESSION_TOKEN)) {
            errorAndClose(session, "Token parameter is missing");
            return;
        }

        // Only the first "token" value is used; what happens on an unknown token depends on
        // AuthenticationService.getToken.
        Token token = authService.getToken(params.get(SESSION_TOKEN).get(0));
        String user = token.getUserName();

        sessions.put(session, user);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("New session join server for user " + user);
        }
    }

    @OnWebSocketClose
    public void closed(Session session, int statusCode, String reason) {
        sessions.remove(session);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Session closed with statusCode " + statusCode + " (" + reason + ")");
        }
    }

    @OnWebSocketError
    public void error(Session session, Throwable error) {
        // Timeouts, whether thrown directly or as the cause, are logged only at debug level; all
        // other errors are logged at error level.
        if (error instanceof TimeoutException || error.getCause() instanceof TimeoutException) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Time out on session.");
            }
        } else {
            LOGGER.error("Web socket error.", error);
        }
    }

    public void sendDataToUser(String user, String type, Object o) {
        // Every message goes out as {"msgType": type, "data": o}.
        Map<String, Object> data = new HashMap<>();
        data.put("msgType", type);
        data.put("data", o);

        // Matches the user case-insensitively and skips sessions that are no longer open.
        List<Session> targetSessions = sessions.keySet().stream()
                .filter(Session::isOpen)
                .filter(s -> user.equalsIgnoreCase(sessions.get(s)))
                .collect(Collectors.toList());

        targetSessions.forEach(session -> {
            try {
                String s = Json.toJson(data);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Sending data size = " + s.length() + " to user " + user);
                }
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Sending data " + s);
                }
                RemoteEndpoint remote = session.getRemote();
                // Locking on the endpoint keeps two threads from sending on the same session at
                // once.
                synchronized (remote) {
                    remote.sendString(s);
                }
            } catch (IOException e) {
                // A failed send is logged, and the remaining sessions still get the message.
                LOGGER.error("Error while send data to session.", e);
            }
        });
    }

    public void errorAndClose(Session session, String message) throws IOException {
        Map<String, String> data = new HashMap<>();
        data.put("error", message);
        // The error is sent before closing, so the client receives it.
        session.getRemote().sendString(Json.toJson(data));
        session.close();
    }
}
