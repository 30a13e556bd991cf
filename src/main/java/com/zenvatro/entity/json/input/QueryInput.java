/*
 * Two public mutable fields holding a project value and query text.
 */
package com.zenvatro.entity.json.input;

public class QueryInput {

	public String project;

	public String query;
}
