/*
 * Common response type; implementations report no error unless they override isError.
 */
package com.zenvatro.entity.json.output;

public interface Output {

	default boolean isError() {
		return false;
	}
}
