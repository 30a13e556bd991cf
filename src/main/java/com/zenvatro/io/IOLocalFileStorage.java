/*
 * Runs the IOStorage operations on the local file system with java.io.File. Most methods first
 * turn "/" into the platform separator with IO.win, but delete and deleteDirectory use the path as
 * given. Listing skips names that start with "." or "_". Directory deletion can be retried when
 * the delete fails.
 */
package com.zenvatro.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IOLocalFileStorage extends AbstractIOStorage {
	private static final Logger LOGGER = LogManager.getLogger(IOLocalFileStorage.class);

	public IOLocalFileStorage(String path) {
		super(path);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(IO.win(path));
	}

	@Override
	public OutputStream getOutputStream(boolean append) throws IOException {
		String newPath = IO.win(path);
		// The path must contain a separator: lastIndexOf returns -1 otherwise and substring
		// throws. For example, "out/a/b.txt" gives the parent "out/a" where the separator is "/".
		File dir = new File(newPath.substring(0, newPath.lastIndexOf(File.separator)));
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				// A failed mkdirs is only logged; the FileOutputStream below then fails with
				// FileNotFoundException.
				LOGGER.error("Unable to mkdir (" + newPath + ")");
			}
		}
		return new FileOutputStream(newPath, append);
	}

	@Override
	public void deleteDirectory(boolean retry) throws IOException {
		deleteLocalFSDirectory(new File(path), retry);
	}

	@Override
	public void delete() throws IOException {
		File file = new File(path);
		// A failed delete is an error only if the file still exists, so deleting a missing path
		// succeeds quietly.
		if (!file.delete() && file.exists()) {
			throw new IOException("Unable to delete (" + path + ")");
		}
	}

	@Override
	public void listFiles(boolean searchDir, List<String> names, List<Long> times, List<Long> sizes)
			throws IOException {
		File f = new File(IO.win(path));
		// A directory contributes its filtered children, a plain file contributes itself, and a
		// path that does not exist adds nothing.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			// File.listFiles returns null when the directory cannot be read, and that case adds
			// nothing.
			if (files != null) {
				for (File file : files) {
					addFile(file, searchDir, names, times, sizes);
				}
			}
		} else if (f.isFile()) {
			addFile(f, searchDir, names, times, sizes);
		}
	}

	@Override
	public boolean mkdir() throws IOException {
		return new File(IO.win(path)).mkdirs();
	}

	@Override
	public boolean fileExists() throws IOException {
		return new File(IO.win(path)).exists();
	}

	@Override
	public void rename(String dst) throws IOException {
		if (!new File(IO.win(path)).renameTo(new File(IO.win(dst)))) {
			throw new IOException("Unable to rename (" + path + ") to (" + dst + ")");
		}
	}

	/**
	 * Makes up to three attempts, sleeping 100 ms between them, but only when retry is set and the
	 * message starts with "Unable to delete directory". Any other failure is rethrown at once.
	 * Each retried failure logs up to five of the remaining plain files.
	 */
	private static void deleteLocalFSDirectory(File path, boolean retry) throws IOException {
		IOException ioException = null;
		// retry 3 times
		for (int i = 0; i < 3; i++) {
			try {
				FileUtils.deleteDirectory(path);
				return;
			} catch (IOException e) {
				if (retry && e.getMessage().startsWith("Unable to delete directory")) {
					ioException = e;
					LOGGER.error("Unable to delete directory (" + path + ")");
					List<String> filesInDir = IO.listFiles(path.getAbsolutePath(), false);
					LOGGER.error("remaining files in directory (" + path + ") total: (" + filesInDir.size() + ") "
							+ filesInDir.subList(0, Math.min(5, filesInDir.size())));
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
					}
				} else {
					throw e;
				}
			}
		}
		// Reached only after all three attempts have failed, so the last retried exception is
		// thrown.
		if (ioException != null) {
			throw ioException;
		}
	}

	private static void addFile(File file, boolean searchDir, List<String> names, List<Long> times, List<Long> sizes) {
		final String name = file.getName();
		// Keeps an entry only when its kind matches searchDir. Times and sizes are appended only
		// when their lists are non-null, which keeps them index-aligned with names.
		if ((file.isDirectory() == searchDir) && (!name.startsWith(".")) && (!name.startsWith("_"))) {
			names.add(name);
			if (times != null) {
				times.add(file.lastModified());
			}
			if (sizes != null) {
				sizes.add(file.length());
			}
		}
	}
}
