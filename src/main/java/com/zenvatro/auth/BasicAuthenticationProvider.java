package com.zenvatro.auth;

import com.zenvatro.entity.model.Token;
import com.zenvatro.service.UserService;

/**
 * Local users. UserService builds an AuthenticationService, which builds this provider, so the
 * UserService is made per login and not here.
 */
public class BasicAuthenticationProvider implements AuthenticationProvider {

    @Override
    public Token login(String login, String password) {
        return new UserService().authenticate(login, password);
    }

    @Override
    public boolean userManaged() {
        return true;
    }
}
