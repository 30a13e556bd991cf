/*
 * Posts the login and password as an OAuth2 password-grant form to the token endpoint appended to
 * the LDAP URL from the shared Configuration, and judges the result by HTTP status alone. Status
 * 200 yields a Token for the login as typed, any other status throws ForbiddenException, and
 * transport failures propagate as IOException.
 */
package com.zenvatro.auth;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.entity.error.ForbiddenException;
import com.zenvatro.entity.model.Token;

import java.io.IOException;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;

/**
 * Azure AD sign-in: the OAuth2 password grant on the token endpoint of the configured LDAP URL,
 * with ZENVATRO_AZURE_IDENTITY_APPLICATION as client id.
 */
public class AzureADAuthenticationProvider implements AuthenticationProvider {

    private static final String TOKEN_ENDPOINT = "/oauth2/v2.0/token";

    @Override
    public Token login(String login, String password) throws IOException {
        Configuration configuration = Configuration.getInstance();
        int status = Request.Post(configuration.getLdapConfig().getLdapURL() + TOKEN_ENDPOINT)
                .bodyForm(Form.form()
                        .add("grant_type", "password")
                        .add("client_id", configuration.getAzureIdentityApplication())
                        .add("scope", "openid")
                        .add("username", login)
                        .add("password", password)
                        .build())
                .execute().returnResponse().getStatusLine().getStatusCode();
        // Only the status line is read; the response body, and any token Azure returns in it, is
        // discarded.
        if (status != 200) {
            throw new ForbiddenException("Credentials are invalid");
        }
        return new Token(login, false);
    }
}
