/*
 * Wraps one error message as an Output whose isError is always true, so callers can tell it apart
 * from normal results.
 */
package com.zenvatro.entity.error;

import com.zenvatro.entity.json.output.Output;

/**
 * Error output, serialized as {"error": message}.
 */
public class ZenvatroError implements Output {

	private final String error;

	public ZenvatroError(String message) {
		this.error = message;
	}

	public String getMessage() {
		return error;
	}

	@Override
	public boolean isError() {
		return true;
	}
}
