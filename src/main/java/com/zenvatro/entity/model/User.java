package com.zenvatro.entity.model;

/**
 * Local user. The password is the hash made by Crypto.encryptSHA1.
 */
public class User {

	private String name;

	private String password;

	public User(String name) {
		this.name = name;
	}

	public User(String name, String password) {
		this.name = name;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		return name;
	}
}
