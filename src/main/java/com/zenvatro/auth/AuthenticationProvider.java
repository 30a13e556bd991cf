package com.zenvatro.auth;

import com.zenvatro.entity.model.Token;

import java.io.IOException;

/**
 * Checks credentials and hands out a token. Wrong credentials throw ForbiddenException.
 */
public interface AuthenticationProvider {

    Token login(String login, String password) throws IOException;

    /**
     * True when users are created, changed and removed in this application.
     */
    default boolean userManaged() {
        return false;
    }

    default boolean isSsoEnabled() {
        return false;
    }
}
