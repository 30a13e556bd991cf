/*
 * Captures the progress of a query pool once, at construction. For each worker from pool.getAll(),
 * its id, status and error message are copied into a QueryState, so later reassignments on the
 * worker do not show here.
 */
package com.zenvatro.entity.json.output;

import com.zenvatro.query.QueryPool;
import com.zenvatro.query.QueryStatus;

import java.util.List;
import java.util.stream.Collectors;

public class QueryPoolStateOutput {

	private List<QueryState> states;

	public QueryPoolStateOutput(final QueryPool pool) {
		super();
		this.states = pool.getAll().stream()
				.map(worker -> new QueryState(worker.getId(), worker.getStatus(), worker.getErrorMsg()))
				.collect(Collectors.toList());
	}

	class QueryState {

		String id;

		QueryStatus status;

		String errorMsg;

		public QueryState(final String id, final QueryStatus status, final String errorMsg) {
			super();
			this.id = id;
			this.status = status;
			this.errorMsg = errorMsg;
		}
	}
}
