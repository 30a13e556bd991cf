package com.zenvatro.entity.model;

import com.zenvatro.configuration.Configuration;

import java.security.SecureRandom;
import java.util.Objects;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Authentication token of a user, identified by a random identifier.
 *
 */
public class Token {
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final Token EMPTY_TOKEN = new Token("");

	/**
	 * Returns an empty token
	 *
	 * @return empty token
	 */
	public static Token empty() {
		return EMPTY_TOKEN;
	}

	// Random token identifier (can be regenerated easily)
	private String id;

	private final String userName;
	private final boolean isAdministrator;
	// Whether this user is a local user.
	private final boolean localUser;


	/**
	 * Set once at construction. generate() does not change it.
	 */
	private final long createdAt = System.currentTimeMillis();

	/**
	 * Builds an entirely new token.
	 *
	 * @param userName user name
	 */
	public Token(final String userName, final boolean localUser) {
		this.userName = userName;
		generate();
		// Admin status is looked up once here and is never refreshed.
		isAdministrator = Configuration.getInstance().isAdmin(userName);
		this.localUser = localUser;
	}

	/**
	 * Builds a non-local token.
	 *
	 * @param userName user name
	 */
	public Token(final String userName) {
		this(userName, false);
	}

	/**
	 * Generates a new random identifier for this token.
	 *
	 * @return this
	 */
	public final Token generate() {
		// Builds 64 characters from letters and digits, drawn with SecureRandom.
		id = RandomStringUtils.random(64, 0, 0, true, true, null, RANDOM);
		return this;
	}


	public boolean isAdministrator() {
		return isAdministrator;
	}

	public boolean isEmpty() {
		return this == EMPTY_TOKEN || "".equals(id);
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public String getUserName() {
		return userName;
	}

	public String getId() {
		return id;
	}

	/**
	 * Tokens are equal only by id, ignoring user name and flags. generate() changes both equality
	 * and hash, so regenerate only tokens that are not held in hash-based collections.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Token token = (Token) o;
		return Objects.equals(id, token.id);
	}

	public boolean isLocalUser() {
		return localUser;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}

	@Override
	public String toString() {
		return id;
	}
}
