/*
 * User change request with name, current password and newPassword; the two-argument constructor
 * leaves newPassword null.
 */
package com.zenvatro.entity.json.input;

public class UserUpdateInput {

	private String name;

	private String password;

	private String newPassword;

	public UserUpdateInput() {
	}

	public UserUpdateInput(String name, String password) {
		this.name = name;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public String getNewPassword() {
		return newPassword;
	}
}
