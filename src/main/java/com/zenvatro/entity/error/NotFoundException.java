/*
 * Unchecked exception with an optional message; it carries no other data.
 */
package com.zenvatro.entity.error;

public class NotFoundException extends RuntimeException {

	public NotFoundException() {
	}

	public NotFoundException(String msg) {
		super(msg);
	}
}
