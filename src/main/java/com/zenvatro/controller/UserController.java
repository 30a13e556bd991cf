/*
 * Serves user accounts over HTTP with Spark: creating, listing, updating and deleting users, with
 * each route handing its work to one UserService. Handlers that need the caller read a Token
 * stored as a request attribute under AuthenticationController.USER, and update and remove use it
 * for their rights checks. Invalid input is rejected by throwing IllegalArgumentException, and an
 * IOException from parsing or the service is rethrown as RuntimeException.
 */
package com.zenvatro.controller;

import com.zenvatro.entity.json.input.UserUpdateInput;
import com.zenvatro.entity.model.Token;
import com.zenvatro.entity.model.User;
import com.zenvatro.io.json.Json;
import com.zenvatro.service.UserService;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import spark.Request;
import spark.Response;
import spark.Spark;

public class UserController implements Controller {

    private final UserService userService;

    public UserController() {
        this.userService = new UserService();
    }

    @Override
    public void register() {
        Spark.post("/user", (req, res) -> create(req, res), Json::toJson);

        Spark.get("/users", (req, res) -> getUsers(), Json::toJson);

        Spark.put("/user", (req, res) -> update(req), Json::toJson);

        // This route has no response transformer, so the literal string returned by remove is sent
        // as the body.
        Spark.delete("/user/:user", (req, res) -> remove(req, res));
    }

    public User create(Request request, Response response) {
        try {
            String body = request.body();
            UserUpdateInput user = Json.fromJson(body, UserUpdateInput.class);

            validate(user);

            // Duplicate names are rejected before create; this runs after validate, so a blank
            // name never reaches the service lookup.
            if (this.userService.exists(user.getName())) {
                throw new IllegalArgumentException("User " + user.getName() + " already exists");
            }

            this.userService.create(user);

            // Answers 201; the returned User is built from the name alone, without the submitted
            // passwords.
            response.status(201);
            return new User(user.getName());
        } catch (IOException e) {
           throw new RuntimeException(e.getMessage(),e);
        }
    }

    public Set<String> getUsers() {
        return this.userService.getUsers();
    }

    public User update(Request request) {
        Token token = request.attribute(AuthenticationController.USER);
        try {
            String body = request.body();
            UserUpdateInput user = Json.fromJson(body, UserUpdateInput.class);

            // validate runs first so that getName() is known to be non-blank before the
            // equalsIgnoreCase call below.
            validate(user);

            // Administrators may update anyone, others only their own account, compared ignoring
            // case, e.g. token user "alice" may send name "ALICE".
            if (!token.isAdministrator() && !user.getName().equalsIgnoreCase(token.getUserName())) {
                throw new IllegalArgumentException("You do not have the rights to update another user.");
            }

            // An update needs both the current and the new password to be non-blank.
            if (StringUtils.isBlank(user.getPassword()) || StringUtils.isBlank(user.getNewPassword())) {
                throw new IllegalArgumentException("Password is invalid");
            }

            if (!this.userService.exists(user.getName())) {
                throw new IllegalArgumentException("User " + user.getName() + " doesn't exists");
            }

            this.userService.updateUser(user);

            return new User(user.getName());
        } catch (IOException e) {
           throw new RuntimeException(e.getMessage(),e);
        }
    }

    public String remove(Request request, Response response) {
        Token token = request.attribute(AuthenticationController.USER);

        // Only administrators may delete, and this is checked before the path parameter is even
        // read.
        if (!token.isAdministrator()) {
            throw new IllegalArgumentException("You do not have the rights to delete a user.");
        }
        try {
            String username = request.params("user");

            if (!this.userService.exists(username)) {
                throw new IllegalArgumentException("User " + username + " doesn't exists");
            }

            this.userService.removeUser(username,true);

            // Answers 204 with an empty JSON object as body.
            response.status(204);
            return "{}";
        } catch (IOException e) {
           throw new RuntimeException(e.getMessage(),e);
        }
    }

    /**
     * Checks run in order, and the blank-name test comes first so the length and space tests never
     * see a null name. A name of exactly 50 characters passes and 51 fails; any name containing a
     * space character, e.g. "john doe", is refused.
     */
    public static void validate(UserUpdateInput user) {
        if (StringUtils.isBlank(user.getName())) {
            throw new IllegalArgumentException("Username can't be empty");
        }
        // a blank password is refused for every authentication type
        if (StringUtils.isBlank(user.getPassword())) {
            throw new IllegalArgumentException("Password can't be empty");
        }
        if (user.getName().length() > 50) {
            throw new IllegalArgumentException(
                    "Username is too long. Should be 50 characters maximum");
        }
        if (user.getName().contains(" ")) {
            throw new IllegalArgumentException("Username shouldn't contains any spaces");
        }
    }

}
