/*
 * Ordered list of outputs, searched for the first query result and the first error. Both lookups
 * scan in insertion order and return an empty Optional when nothing matches.
 */
package com.zenvatro.entity.json.output;

import com.zenvatro.entity.error.ZenvatroError;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ResultOutput implements Output {

	private final List<Output> outputs = new ArrayList<>();

	public void add(Output output) {
		this.outputs.add(output);
	}

	public Optional<QueryOutput> getFirst() {
		for (Output output : outputs) {
			// The instanceof test checks the runtime type, so subclasses of QueryOutput also
			// match.
			if (output instanceof QueryOutput)
				return Optional.of((QueryOutput) output);
		}
		return Optional.empty();
	}

	/**
	 * Any output whose isError() is true must be a ZenvatroError, or the cast throws
	 * ClassCastException.
	 */
	public Optional<ZenvatroError> getFirstError() {
		for (Output output : outputs) {
			if (output.isError())
				return Optional.of((ZenvatroError) output);
		}
		return Optional.empty();
	}
}
