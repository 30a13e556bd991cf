/*
 * Named-query payload plus previousName, which can only be filled reflectively because it has no
 * setter.
 */
package com.zenvatro.entity.json.input;

import com.zenvatro.entity.json.NamedQueryInputOutput;

public class UpdateNamedQueryInput extends NamedQueryInputOutput {

	private String previousName;

	public String getPreviousName() {
		return previousName;
	}
}
