/*
 * Holds a query result's columns, rows and real size, tagged with query and pool ids. The lists
 * are the QueryOutput's own references and are not copied.
 */
package com.zenvatro.entity.json.output;

import java.util.List;

public class QueryAsyncResultOutput {

	private final String queryId;

	private final String poolId;

	private final List<String> columns;

	private final List<Object[]> results;

	private final long realSize;

	public QueryAsyncResultOutput(final QueryOutput query, final String queryId, final String poolId) {
		super();
		this.poolId = poolId;
		this.queryId = queryId;
		this.columns = query.getColumns();
		this.results = query.getResults();
		this.realSize = query.getRealSize();
	}
}
