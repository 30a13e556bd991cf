/*
 * Unchecked exception that takes an optional message and defines nothing else.
 */
package com.zenvatro.entity.error;

public class UnauthorizedException extends RuntimeException {

	public UnauthorizedException() {
	}

	public UnauthorizedException(String msg) {
		super(msg);
	}
}
