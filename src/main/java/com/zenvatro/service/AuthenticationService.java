package com.zenvatro.service;

import com.zenvatro.auth.AuthenticationProvider;
import com.zenvatro.auth.AzureADAuthenticationProvider;
import com.zenvatro.auth.BasicAuthenticationProvider;
import com.zenvatro.auth.KerberosAuthenticationProvider;
import com.zenvatro.auth.LdapAuthenticationProvider;
import com.zenvatro.auth.LdapConfig;
import com.zenvatro.auth.SpnegoAuthenticationProvider;
import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.model.Token;
import com.zenvatro.io.IO;
import com.zenvatro.io.json.Json;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Service in charge of authenticating users and managing tokens.
 */
public class AuthenticationService {

    private static final Logger LOGGER = LogManager.getLogger(AuthenticationService.class);

    /**
     * Static, so every AuthenticationService instance shares one token map keyed by token id.
     */
    private static final Map<String, Token> TOKENS = new ConcurrentHashMap<>();

    private final AuthenticationProvider provider;

    /**
     * Return the token file path.
     *
     * @param name the token name.
     * @return the token file path.
     */
    public static String getTokenFile(Token token) {
        // Token's string form is appended directly, so the token folder path must already end with
        // a separator.
        return Configuration.getInstance().getTokenFolder() + token + ".json";
    }

    /**
     * Default constructor.
     */
    public AuthenticationService() {
        Configuration configuration = Configuration.getInstance();
        // When SPNEGO is configured it takes precedence over the configured auth type.
        if (configuration.getKerberosConfig().isSpnego()) {
            provider = new SpnegoAuthenticationProvider(configuration.getKerberosConfig());
        } else {
            switch (configuration.getAuthType()) {
                case LDAP:
                    // Use Azure AD auth provider when the URL is the Microsoft organizations login endpoint
                    LdapConfig config = configuration.getLdapConfig();
                    // Azure AD is chosen only by this URL prefix; any other LDAP URL uses the
                    // plain LDAP provider.
                    if (config.getLdapURL().startsWith("https://login.microsoftonline.com/organizations")) {
                        provider = new AzureADAuthenticationProvider();
                    } else {
                        provider = new LdapAuthenticationProvider(config);
                    }
                    break;
                case KERBEROS:
                    provider = new KerberosAuthenticationProvider(configuration.getKerberosConfig());
                    break;
                default:
                    provider = new BasicAuthenticationProvider();
            }
        }
    }

    /**
     * Check if the user can be managed via the application
     *
     * @return true if the user can be managed via the application, false otherwise
     */
    public boolean userManaged() {
        return provider.userManaged();
    }

    /**
     * Check if the token is valid and return it if it is.
     *
     * @param token the token.
     * @return the authenticated token, null otherwise.
     */
    public Token validate(String token) {
        // ConcurrentHashMap rejects null keys, so a null or blank token must return before the
        // lookup.
        if (StringUtils.isBlank(token)) {
            return null;
        }
        return TOKENS.get(token);
    }

    /**
     * Remove all token related to a specific username.
     *
     * @param username the username
     * @return the number of sessions signed out
     */
    public int removeByUser(String username) throws IOException {
        // Matching is case-insensitive. Tokens are collected first and signed out afterwards (file
        // and memory), so the count returned is the number of matched sessions.
        Set<Token> allTokens = TOKENS.values().stream().filter(token -> token.getUserName().equalsIgnoreCase(username)).collect(Collectors.toSet());
        for (Token token : allTokens) {
            logout(token);
        }
        return allTokens.size();
    }

    /**
     * Authenticate the specified user.
     *
     * @param login    the username.
     * @param password password.
     * @return the generated token.
     * @throws IOException on io error..
     */
    public Token login(String login, String password) throws IOException {
        Token token = provider.login(login, password);

        if (token == null) {
            return null;
        }

        return registerToken(token);
    }

    /**
     * Sign out the specified token.
     *
     * @param token the token name.
     */
    public void logout(Token token) throws IOException {
        // The file is deleted first; if IO.delete throws, the token stays in memory and remains
        // valid.
        String path = getTokenFile(token);
        IO.delete(path);
        TOKENS.remove(token.getId());
    }

    /**
     * Check if SSO is enabled
     *
     * @return boolean
     */
    public boolean isSsoEnabled() {
        return provider.isSsoEnabled();
    }

    /**
     * Register the token.
     *
     * @param token the token.
     * @return the generated token.
     */
    protected Token registerToken(Token token) throws IOException {
        // The id is regenerated until it no longer collides with a registered token.
        while (TOKENS.containsKey(token.getId())) {
            token = token.generate();
        }

        String path = getTokenFile(token);

        IO.mkdirIfNotExists(Configuration.getInstance().getTokenFolder());
        // The file is written before the map entry, so a failed write leaves the token
        // unregistered.
        IO.write(path, Json.toJson(token));

        TOKENS.put(token.getId(), token);
        return token;
    }

    /**
     * Return the token.
     *
     * @param tokenId the id of the token.
     * @return the specified token.
     */
    public Token getToken(String tokenId) {
        return TOKENS.containsKey(tokenId) ? TOKENS.get(tokenId) : null;
    }

    /**
     * Return the list of token.
     *
     * @return the list of token.
     */
    public Collection<Token> getTokens() {
        // This is a live view of the shared map, not a snapshot.
        return TOKENS.values();
    }

    public static void loadTokens() {
        try {
            String path = Configuration.getInstance().getTokenFolder();
            List<String> tokenFiles = IO.listFiles(path, false);
            for (String tokenFile : tokenFiles) {
                // Files without a .json suffix are skipped. A file that cannot be read or parsed
                // is logged and skipped without stopping the load; a token with an id already in
                // the map replaces the earlier entry.
                if (!tokenFile.endsWith(".json")) {
                    LOGGER.info("loadToken: skipping file: not a .json file: (" + tokenFile + ")");
                    continue;
                }

                String filePath = path + tokenFile;
                try {
                    String content = IO.readFile(filePath);
                    Token token = Json.fromJson(content, Token.class);
                    TOKENS.put(token.getId(), token);
                } catch (Exception e) {
                    LOGGER.error("Unable to load user file: (" + filePath + ")");
                }
            }
            LOGGER.info(TOKENS.size() + " tokens loaded");
        } catch (IOException e) {
            LOGGER.error("Can't load token list");
        }
    }

}
