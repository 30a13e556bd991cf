/*
 * Keeps user accounts in a static in-memory map keyed by name, mirrored by one JSON file per user
 * in the configured user folder. loadUsers fills the map from disk at startup and creates an
 * "admin" account when nothing loads. create, updateUser and removeUser then change the file and
 * the map together, file first. authenticate checks a password against the stored value and issues
 * a Token, and getUser turns a Token back into a User. Because the map is static, every
 * UserService instance sees the same users.
 */
package com.zenvatro.service;

import com.zenvatro.configuration.Configuration;
import com.zenvatro.configuration.Crypto;
import com.zenvatro.entity.error.ForbiddenException;
import com.zenvatro.entity.json.input.UserUpdateInput;
import com.zenvatro.entity.model.Token;
import com.zenvatro.entity.model.User;
import com.zenvatro.io.IO;
import com.zenvatro.io.json.Json;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserService {

    private static final Logger LOGGER = LogManager.getLogger(UserService.class);
    /**
     * Shared by all instances and by the static methods; ConcurrentHashMap rejects null keys, so a
     * user whose name is null cannot be stored.
     */
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();

    private final AuthenticationService authService = new AuthenticationService();

    public void create(UserUpdateInput input) throws IOException {
        // The password is kept only in the form returned by Crypto.encryptSHA1, and authenticate
        // later checks against it with Crypto.matchSHA1.
        User user = new User(input.getName(), Crypto.encryptSHA1(input.getPassword()));
        String path = getUserFile(user);
        IO.mkdirIfNotExists(Configuration.getInstance().getUserFolder());
        // The file is written before the map entry is added, so if the write throws, the user is
        // not cached either.
        IO.write(path, Json.toJson(user));
        USERS.put(user.getName(), user);
        LOGGER.info("User " + user + " has been created");
    }

    public Set<String> getUsers() {
        // Returns the map's live key view, so later creations and removals show up in it.
        return USERS.keySet();
    }

    public boolean exists(String name) {
        return USERS.containsKey(name);
    }

    public Token authenticate(String name, String password) {
        User user = USERS.get(name);
        // An unknown name and a wrong password both end in the same ForbiddenException, so callers
        // cannot tell the two apart.
        if (user != null && Crypto.matchSHA1(password, user.getPassword())) {
            return new Token(user.getName(), true);
        }
        throw new ForbiddenException("Credentials are invalid");
    }

    public void updateUser(UserUpdateInput input) throws IOException {
        // Acts only as a guard: it throws ForbiddenException on bad current credentials before
        // anything is written, and the returned token is discarded.
        authenticate(input.getName(), input.getPassword());
        User updatedUser = new User(input.getName(), Crypto.encryptSHA1(input.getNewPassword()));
        String path = getUserFile(updatedUser);
        IO.write(path, Json.toJson(updatedUser));
        USERS.put(updatedUser.getName(), updatedUser);
        LOGGER.info("User " + updatedUser.getName() + " has been updated");
    }

    public void removeUser(String name, boolean removeToken) throws IOException {
        // The file is deleted before the map entry is removed; if the delete throws, the user
        // stays in the map.
        IO.delete(getUserFile(name));
        USERS.remove(name);
        if (removeToken) {
            // The user's tokens are dropped through AuthenticationService only in this branch, and
            // the returned count is used just for the log line.
            int nbTokenRemoved = authService.removeByUser(name);
            LOGGER.info("User " + name + " has been removed and his " + nbTokenRemoved + " tokens.");
        } else {
            LOGGER.info("User " + name + " has been removed.");
        }
    }

    public static void loadUsers() {
        try {
            String path = Configuration.getInstance().getUserFolder();
            List<String> userFiles = IO.listFiles(path, false);
            for (String userFile : userFiles) {
                if (!userFile.endsWith(".json")) {
                    LOGGER.info("loadUser: skipping file: not a .json file: (" + userFile + ")");
                    continue;
                }
                // The folder string is joined to the file name directly, with no separator added.
                String filePath = path + userFile;
                try {
                    String content = IO.readFile(filePath);
                    User user = Json.fromJson(content, User.class);
                    // A file without a name field takes its name from the file name, e.g.
                    // "alice.json" is 10 characters, minus 5 for ".json", giving "alice".
                    if (user.getName() == null) {
                        user.setName(userFile.substring(0, userFile.length() - ".json".length()));
                    }
                    USERS.put(user.getName(), user);
                } catch (Exception e) {
                    LOGGER.error("Unable to load user file: (" + filePath + ")");
                }
            }
            LOGGER.info(USERS.size() + " users loaded");

            // When no user loaded, an "admin" account with the configured default password is
            // created, which also writes its file and fills the map.
            if (USERS.isEmpty()) {
                final String defaultPassword = Configuration.getInstance().getDefaultPassword();
                UserUpdateInput input = new UserUpdateInput("admin", defaultPassword);
                new UserService().create(input);
            }
        } catch (IOException e) {
            LOGGER.error("Can't load user list");
        }
    }

    public static String getUserFile(User user) {
        return getUserFile(user.getName());
    }

    public static String getUserFile(String name) {
        return Configuration.getInstance().getUserFolder() + name + ".json";
    }

    public static User getUser(Token token) {
        String userName = token.getUserName();
        if (token.isLocalUser()) {
            // Local tokens are matched case-insensitively against cached users, and an unknown
            // name raises IllegalArgumentException.
            return USERS.values().stream()
                    .filter(user -> user.getName().equalsIgnoreCase(userName))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown username. Can't retrieve User"));
        } else {
            // Other tokens get a fresh User built from the name alone, which is not put in the
            // map.
            return new User(userName);
        }
    }
}
