/*
 * Authenticates users and cluster connections with Kerberos, building an in-memory JAAS
 * configuration for Krb5LoginModule on every login. login passes the user's name and password
 * through a callback handler. connect logs a connection's principal in from its keytab and caches
 * the Subject in static fields shared by all instances, reusing it while the same connection is
 * asked for and a ticket is still current. The static keytabOptions and login are also called by
 * SpnegoAuthenticationProvider.
 */
package com.zenvatro.auth;

import com.zenvatro.entity.error.ForbiddenException;
import com.zenvatro.entity.model.KerberosConnection;
import com.zenvatro.entity.model.Token;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Kerberos through JAAS Krb5LoginModule: users sign in with their password, and cluster
 * connections log in with a keytab. The keytab login is shared by every instance.
 */
public class KerberosAuthenticationProvider implements AuthenticationProvider {

    private static final Logger LOGGER = LogManager.getLogger(KerberosAuthenticationProvider.class);

    /**
     * Both are written together under the class lock in connect, and both are cleared when a
     * keytab login fails, so the next call for that connection tries again.
     */
    private static KerberosConnection loggedConnection;
    private static Subject loggedSubject;

    private final KerberosConfig config;

    public KerberosAuthenticationProvider(KerberosConfig config) {
        this.config = config;
    }

    @Override
    public Token login(String login, String password) {
        Map<String, String> options = new HashMap<>();
        options.put("refreshKrb5Config", "true");
        // Answers the module's prompts: a name callback gets the login and a password callback
        // gets its characters, with a null password becoming an empty array; other callbacks are
        // left unanswered.
        CallbackHandler handler = callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(login);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password == null ? new char[0] : password.toCharArray());
                }
            }
        };
        try {
            login(options, handler);
            return new Token(login, false);
        } catch (LoginException e) {
            LOGGER.info("Kerberos login refused for " + login + ": " + e.getMessage());
            throw new ForbiddenException("Credentials are invalid");
        }
    }

    /**
     * Logs in with the keytab of the connection.
     */
    public KerberosAuthenticationStatus connect(KerberosConnection connection) {
        if (connection == null) {
            return KerberosAuthenticationStatus.NOT_REQUIRED;
        }
        synchronized (KerberosAuthenticationProvider.class) {
            // Reuse needs an equal connection and a cached Subject with at least one current
            // ticket; once every ticket has expired, the keytab login runs again.
            if (Objects.equals(connection, loggedConnection) && isValid(loggedSubject)) {
                return KerberosAuthenticationStatus.VALID;
            }
            try {
                loggedSubject = login(keytabOptions(connection.getKerberosUser(), connection.getKerberosKeytab(), true), null);
                loggedConnection = connection;
                LOGGER.info("Kerberos login of " + connection.getKerberosUser() + " with its keytab");
                return KerberosAuthenticationStatus.NEW;
            } catch (LoginException e) {
                LOGGER.error("Kerberos login fails for " + connection.getKerberosUser() + ": " + e.getMessage());
                loggedSubject = null;
                loggedConnection = null;
                return KerberosAuthenticationStatus.KO;
            }
        }
    }

    /**
     * isInitiator true (connect) makes the module obtain a ticket-granting ticket; false (SPNEGO)
     * only loads the keytab key for accepting. storeKey keeps that key in the Subject, and
     * doNotPrompt rules out asking for a password, which is why callers pass a null handler.
     */
    static Map<String, String> keytabOptions(String principal, String keytab, boolean initiator) {
        Map<String, String> options = new HashMap<>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keytab);
        options.put("principal", principal);
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        options.put("refreshKrb5Config", "true");
        options.put("isInitiator", String.valueOf(initiator));
        return options;
    }

    /**
     * The anonymous Configuration returns the same single REQUIRED Krb5LoginModule entry for any
     * application name, so no jaas.conf is needed. A refused login throws LoginException;
     * otherwise the Subject holds the new credentials.
     */
    static Subject login(Map<String, String> options, CallbackHandler handler) throws LoginException {
        AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        javax.security.auth.login.Configuration jaas = new javax.security.auth.login.Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{entry};
            }
        };
        LoginContext context = new LoginContext("zenvatro", new Subject(), handler, jaas);
        context.login();
        return context.getSubject();
    }

    private static boolean isValid(Subject subject) {
        return subject != null && subject.getPrivateCredentials(KerberosTicket.class).stream().anyMatch(KerberosTicket::isCurrent);
    }
}
