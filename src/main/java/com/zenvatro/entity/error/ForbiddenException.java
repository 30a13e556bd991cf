/*
 * Unchecked exception that holds an optional message and adds no other state.
 */
package com.zenvatro.entity.error;

public class ForbiddenException extends RuntimeException {

	public ForbiddenException() {
	}

	public ForbiddenException(String msg) {
		super(msg);
	}
}
