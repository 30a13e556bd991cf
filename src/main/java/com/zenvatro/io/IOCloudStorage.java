/*
 * Adapts the IOStorage operations to a cloud object, S3File or GSFile, that is chosen once from
 * the Type passed at construction. Every operation forwards to that object, with two exceptions.
 * mkdir does nothing and reports success. Listing hides names that start with "_".
 */
package com.zenvatro.io;

import com.zenvatro.io.storage.CloudStorage;
import com.zenvatro.io.storage.GSFile;
import com.zenvatro.io.storage.S3File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class IOCloudStorage extends AbstractIOStorage {
	private final CloudStorage cloudStorage;

	public enum Type {
		S3, GS,
	}

	public IOCloudStorage(String path, Type type) {
		super(path);
		// Each enum constant assigns the final field; the default branch only keeps the field
		// definitely assigned.
		switch (type) {
		case S3:
			this.cloudStorage = new S3File(path);
			break;
		case GS:
			this.cloudStorage = new GSFile(path);
			break;
		default:
			this.cloudStorage = null;
			break;
		}
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return cloudStorage.open();
	}

	@Override
	public OutputStream getOutputStream(boolean append) throws IOException {
		// The append flag chooses between cloudStorage.append() and cloudStorage.create().
		return append ? cloudStorage.append() : cloudStorage.create();
	}

	@Override
	public void deleteDirectory(boolean retry) throws IOException {
		// The retry flag is ignored; the only difference from delete() is that true is passed
		// instead of false.
		cloudStorage.delete(true);
	}

	@Override
	public void delete() throws IOException {
		cloudStorage.delete(false);
	}

	@Override
	public void listFiles(boolean searchDir, List<String> names, List<Long> times, List<Long> sizes)
			throws IOException {
		// Results go into scratch lists so the "_" filter is applied before anything reaches
		// names, times and sizes, which stay aligned by index.
		List<String> all = new ArrayList<>();
		// Null times or sizes stay null here, so the guarded adds below never read the scratch
		// lists.
		List<Long> allTimes = times == null ? null : new ArrayList<>();
		List<Long> allSizes = sizes == null ? null : new ArrayList<>();
		cloudStorage.listFiles(searchDir, all, allTimes, allSizes);
		for (int i = 0; i < all.size(); i++) {
			if (!all.get(i).startsWith("_")) { // filter file starting with "_" such as _SUCCESS, _metadata
				names.add(all.get(i));
				if (times != null) times.add(allTimes.get(i));
				if (sizes != null) sizes.add(allSizes.get(i));
			}
		}
	}

	@Override
	public boolean mkdir() throws IOException {
		return true; // do nothing, directory are automatically created on GS and S3
	}

	@Override
	public boolean fileExists() throws IOException {
		return cloudStorage.exists();
	}

	@Override
	public void rename(String dst) throws IOException {
		cloudStorage.rename(dst);
	}
}
