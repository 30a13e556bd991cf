/*
 * Base for storage back ends that keeps the target path; filter answers false for any name.
 */
package com.zenvatro.io;

import java.io.IOException;

public abstract class AbstractIOStorage implements IOStorage {
	protected final String path;

	public AbstractIOStorage(String path) {
		this.path = path;
	}

	public boolean filter(String name) throws IOException {
		return false;
	}
}
