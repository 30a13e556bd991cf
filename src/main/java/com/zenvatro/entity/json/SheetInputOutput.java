/*
 * Read-only pair of a base directory id, bound to JSON key folder-base-id, and a Sheet; with no
 * setters, only deserialization fills them.
 */
package com.zenvatro.entity.json;

import com.google.gson.annotations.SerializedName;
import com.zenvatro.workbook.Sheet;

public class SheetInputOutput {

	@SerializedName("folder-base-id")
	private String baseDirectoryId;

	private Sheet sheet;

	public SheetInputOutput() {
	}

	public String getBaseDirectoryId() {
		return baseDirectoryId;
	}

	public Sheet getSheet() {
		return sheet;
	}
}
