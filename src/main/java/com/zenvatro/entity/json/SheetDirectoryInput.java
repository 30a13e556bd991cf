/*
 * Pairs a base directory id with a SheetDirectory. The getters and setters use names
 * (getBaseDirectoryId, getSheetFolder) that differ from the fields baseFolderId and folder.
 */
package com.zenvatro.entity.json;

import com.google.gson.annotations.SerializedName;
import com.zenvatro.workbook.SheetDirectory;

public class SheetDirectoryInput {

	/**
	 * The JSON key "folder-base-id" fills this field, and getBaseDirectoryId returns it.
	 */
	@SerializedName("folder-base-id")
	private String baseFolderId;

	private SheetDirectory folder;

	public String getBaseDirectoryId() {
		return baseFolderId;
	}

	public void setFolder(final SheetDirectory folder) {
		this.folder = folder;
	}

	public SheetDirectory getSheetFolder() {
		return this.folder;
	}

	public void setBaseDirectoryId(final String baseDirectoryId) {
		this.baseFolderId = baseDirectoryId;
	}
}
