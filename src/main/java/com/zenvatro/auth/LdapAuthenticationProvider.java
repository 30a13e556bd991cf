/*
 * Checks a login by attempting a simple JNDI bind to the configured LDAP URL and closing the
 * context at once; a successful bind yields a Token for the login as typed. A blank login or an
 * empty password is refused before any connection is made. A rejected bind becomes
 * ForbiddenException, while every other naming failure becomes IllegalStateException, so server
 * problems are not reported as bad credentials.
 */
package com.zenvatro.auth;

import com.zenvatro.entity.error.ForbiddenException;
import com.zenvatro.entity.model.Token;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple bind on the LDAP server. The bind name comes from the DN pattern with {0}, else
 * login@domain, else the login.
 */
public class LdapAuthenticationProvider implements AuthenticationProvider {

    private final LdapConfig config;

    public LdapAuthenticationProvider(LdapConfig config) {
        this.config = config;
    }

    @Override
    public Token login(String login, String password) {
        // an empty password would be an anonymous bind
        if (StringUtils.isBlank(login) || StringUtils.isEmpty(password)) {
            throw new ForbiddenException("Credentials are invalid");
        }
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, config.getLdapURL());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, bindName(login));
        env.put(Context.SECURITY_CREDENTIALS, password);
        try {
            new InitialDirContext(env).close();
            return new Token(login, false);
        } catch (AuthenticationException e) {
            throw new ForbiddenException("Credentials are invalid");
        } catch (NamingException e) {
            throw new IllegalStateException("LDAP server error: " + e.getMessage(), e);
        }
    }

    /**
     * Every {0} in the pattern is replaced: with pattern uid={0},ou=people and login u1 the bind
     * name is uid=u1,ou=people. A pattern without {0} is ignored in favour of the domain.
     */
    private String bindName(String login) {
        if (StringUtils.contains(config.getUserDnPattern(), "{0}")) {
            return config.getUserDnPattern().replace("{0}", login);
        }
        if (StringUtils.isNotBlank(config.getDomain())) {
            return login + "@" + config.getDomain();
        }
        return login;
    }
}
