/*
 * Authenticates the Base64 token of a Negotiate header passed as the password; the login argument
 * is ignored. Each call logs the HTTP service principal in from its keytab as acceptor. Inside
 * that Subject it accepts the token with a GSS context for the SPNEGO mechanism and, if the
 * context is established, takes the client principal as the Token's user. A failed service login
 * raises IllegalStateException; other failures raise ForbiddenException.
 */
package com.zenvatro.auth;

import com.zenvatro.entity.error.ForbiddenException;
import com.zenvatro.entity.model.Token;

import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * SPNEGO single sign-on: the password is the base64 token of a "Negotiate" header, accepted with
 * the HTTP service principal and keytab of KerberosConfig. The user is the client principal.
 */
public class SpnegoAuthenticationProvider implements AuthenticationProvider {

    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    private final KerberosConfig config;

    public SpnegoAuthenticationProvider(KerberosConfig config) {
        this.config = config;
    }

    @Override
    public Token login(String login, String password) {
        try {
            Subject service = KerberosAuthenticationProvider.login(
                    KerberosAuthenticationProvider.keytabOptions(config.getPrincipal(), config.getKeytab(), false), null);
            byte[] token = Base64.getDecoder().decode(password.trim());
            String user = Subject.doAs(service, (PrivilegedExceptionAction<String>) () -> {
                GSSManager manager = GSSManager.getInstance();
                // A null name with ACCEPT_ONLY takes acceptor credentials from the Subject that
                // doAs runs under, which is the keytab key loaded above.
                GSSCredential credential = manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME,
                        new Oid(SPNEGO_OID), GSSCredential.ACCEPT_ONLY);
                GSSContext context = manager.createContext(credential);
                try {
                    context.acceptSecContext(token, 0, token.length);
                    // Any output token from acceptSecContext is dropped, so a negotiation that
                    // needs another round trip ends in ForbiddenException.
                    return context.isEstablished() ? context.getSrcName().toString() : null;
                } finally {
                    context.dispose();
                }
            });
            if (user == null) {
                throw new ForbiddenException("SPNEGO negotiation is not complete");
            }
            return new Token(user, false);
        } catch (LoginException e) {
            throw new IllegalStateException("Unable to log in the service principal " + config.getPrincipal(), e);
        } catch (ForbiddenException e) {
            throw e;
        } catch (Exception e) {
            throw new ForbiddenException("Invalid SPNEGO token: " + e.getMessage());
        }
    }

    @Override
    public boolean isSsoEnabled() {
        return true;
    }
}
