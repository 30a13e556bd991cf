/*
 * Tabular query result: column names, row arrays, and a realSize count held apart from the row
 * list. It extends ResultOutput, so it can itself hold nested outputs, and iterating it walks its
 * rows.
 */
package com.zenvatro.entity.json.output;

import java.util.Iterator;
import java.util.List;

public class QueryOutput extends ResultOutput implements Output, Iterable<Object[]> {

	private final List<String> columns;

	private final List<Object[]> results;

	private final long realSize;

	/**
	 * Builds an empty result with null columns and rows, so iterator() throws NullPointerException
	 * on such an instance.
	 */
	public QueryOutput() {
		this.columns = null;
		this.results = null;
		this.realSize = 0;
	}

	public QueryOutput(final List<String> columns, final List<Object[]> results, final long realSize) {
		this.columns = columns;
		this.results = results;
		this.realSize = realSize;
	}

	public List<String> getColumns() {
		return columns;
	}

	public List<Object[]> getResults() {
		return results;
	}

	public long getRealSize() {
		return realSize;
	}

	@Override
	public Iterator<Object[]> iterator() {
		return results.iterator();
	}
}
