/*
 * Describes a submitted pool: its id and, for each worker from pool.getAll(), that worker's id and
 * query text, captured once at construction.
 */
package com.zenvatro.entity.json.output;

import com.zenvatro.query.QueryPool;
import com.zenvatro.query.QueryWorker;

import java.util.List;
import java.util.stream.Collectors;

public class QueryAsyncSubmitedOutput implements Output {

	private String poolId;

	private List<QueryModel> queries;

	public QueryAsyncSubmitedOutput(final QueryPool pool) {
		super();
		this.poolId = pool.getId();
		this.queries = pool.getAll().stream().map(query -> new QueryModel(query)).collect(Collectors.toList());
	}

	/**
	 * Non-static inner class, so each instance also holds a reference to its enclosing output.
	 */
	private class QueryModel {
		public String id;

		public String query;

		public QueryModel(QueryWorker worker) {
			super();
			this.id = worker.getId();
			this.query = worker.getQuery();
		}
	}
}
