/*
 * Carries a named query's project, name and query text. The no-argument constructor leaves the
 * fields for a reflective deserializer to fill, since there are no setters; the other constructor
 * copies them from a NamedQuery.
 */
package com.zenvatro.entity.json;

import com.zenvatro.entity.model.NamedQuery;

public class NamedQueryInputOutput {

	private String project;

	private String name;

	private String query;

	public NamedQueryInputOutput() {
	}

	public NamedQueryInputOutput(NamedQuery query) {
		this.project = query.getProject();
		this.name = query.getName();
		this.query = query.getQuery();
	}

	public String getProject() {
		return project;
	}

	public String getName() {
		return name;
	}

	public String getQuery() {
		return query;
	}
}
