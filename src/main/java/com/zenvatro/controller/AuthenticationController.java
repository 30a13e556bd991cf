/*
 * Handles password login, single sign-on login, logout and a few feature-flag queries by
 * registering routes that delegate to one AuthenticationService instance. Login chooses its path
 * from isSsoEnabled: with SSO it reads a Negotiate Authorization header, otherwise it parses a
 * JSON body into a name and a password. Both paths then clear a monitor session attribute and log
 * the connected user. Logout revokes the token held in the request's user attribute and
 * invalidates the session.
 */
package com.zenvatro.controller;

import com.zenvatro.entity.json.input.UserUpdateInput;
import com.zenvatro.entity.model.Token;
import com.zenvatro.io.json.Json;
import com.zenvatro.service.AuthenticationService;
import com.zenvatro.service.MonitorProxyService;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import spark.Request;
import spark.Response;
import spark.Spark;

/**
 * Controller to handle login and logout
 */
public class AuthenticationController implements Controller {

	private static final Logger LOGGER = LogManager.getLogger(AuthenticationController.class);
	
	/**
	 * Request attribute key under which the current Token is read, here and by the helpers in
	 * Controller.
	 */
	public static final String USER = "user";
	
	public static final String USERNAME_SESSION_ATTRIBUTE = "username";
	
	private final AuthenticationService authenticationService = new AuthenticationService();

	@Override
	public void register() {
		// @formatter:off
		Spark.post("/login", (req, res) -> login(req, res), Json::toJson);
		Spark.get("/sso/enabled", (req, res) -> ssoLoginEnabled(), Json::toJson);
		// SSO login is reachable with both GET and POST
		Spark.post("/sso/login", (req, res) -> ssoLogin(req, res), Json::toJson);
		Spark.get("/sso/login", (req, res) -> ssoLogin(req, res), Json::toJson);
		// All four user-management routes answer the same boolean from userManaged, whatever
		// action the path names.
		Spark.get("/user/manage/create", (req, res) -> userManaged(), Json::toJson);
		Spark.get("/user/manage/delete", (req, res) -> userManaged(), Json::toJson);
		Spark.get("/user/manage/update", (req, res) -> userManaged(), Json::toJson);
		Spark.get("/user/manage/retrieve", (req, res) -> userManaged(), Json::toJson);
		Spark.get("/logout", (req, res) -> logout(req, res));
		// @formatter:on
	}

	public String logout(Request request, Response response) {
		// The attribute may be absent; the session is still invalidated and 204 is returned either
		// way.
		Token token = request.attribute(USER);
		if (token != null) {
			try {
				authenticationService.logout(token);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		request.session().invalidate();
		response.status(204);
		return "{}";
	}

	public Token login(Request request, Response response) {
		Token token = null;

		// With SSO enabled the body is ignored and only the Authorization header decides the
		// login; the session username is set only on the password path.
		if (authenticationService.isSsoEnabled()) {
			token = doSsoLogin(request, response);
		} else {
			String body = request.body();
			UserUpdateInput userUpdateInput = Json.fromJson(body, UserUpdateInput.class);
			UserController.validate(userUpdateInput);

			try {
				token = authenticationService.login(userUpdateInput.getName(), userUpdateInput.getPassword());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			if (token != null) {
				request.session().attribute(USERNAME_SESSION_ATTRIBUTE, userUpdateInput.getName());
			}
		}
		// Runs after both login paths, including a failed password login that left the token null.
		MonitorProxyService.cleanMonitorAttributeSessionAttribute(request);
		displayUserConnected(token);
		return token;
	}
	
	public boolean userManaged() {
		return authenticationService.userManaged();
	}
	
	public boolean ssoLoginEnabled() {
		return authenticationService.isSsoEnabled();
	}
	
	public Token ssoLogin(Request request, Response response) {
		// When SSO is off this returns null instead of sending a challenge.
		if (!authenticationService.isSsoEnabled()) {
			return null;
		}
		return doSsoLogin(request, response);
	}

	private static final String NEGOTIATE = "Negotiate";
	/**
	 * Length of "Negotiate " including the space, which is 10.
	 */
	private static final int NEGOTIATE_SIZE = (NEGOTIATE + " ").length();
	
	/**
	 * Logs in with the token of the "Negotiate" authorization header.
	 * Without such a header, answers 401 with a Negotiate challenge and an empty token.
	 */
	protected Token doSsoLogin(Request request, Response response) {
		String auth = request.headers("Authorization");
		// A missing header, or the literal text "undefined", gets a 401 carrying a Negotiate
		// challenge; the empty token keeps displayUserConnected from logging anyone.
		if(auth == null || "undefined".equals(auth)) {
			response.status(401);
			response.header("WWW-Authenticate", NEGOTIATE);
			return Token.empty();
		}
		
		// The prefix is removed by length alone: "Negotiate abc" (13 characters) leaves "abc",
		// while any header shorter than 10 characters throws.
		if (auth.length() >= NEGOTIATE_SIZE) {
			auth = auth.substring(NEGOTIATE_SIZE);
		} else {
			throw new RuntimeException("Unable to login with authorization header (" + auth + ")");
		}
		try {
			// The stripped header value is passed as the credential with no user name.
			return authenticationService.login(null, auth);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void displayUserConnected(Token token) {
		if (token != null && !token.isEmpty()) {
			LOGGER.info(token.getUserName() + " is connected.");
		}
	}
}
