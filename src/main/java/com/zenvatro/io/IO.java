/*
 * Static entry point for file operations on a path, whether stored locally or in cloud buckets.
 * Each call builds a fresh IOStorage through getIOStorage and hands the work to it, so no storage
 * object or open handle is kept between calls. The back end is picked from flags on the
 * Configuration singleton each time, so changing that configuration changes where later calls go.
 * The text helpers read and write UTF-8 through the same stream methods.
 */
package com.zenvatro.io;

import com.zenvatro.configuration.Configuration;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IO {
	private static final Logger LOGGER = LogManager.getLogger(IO.class);

	public static final String SEPARATOR = "/";

	/**
	 * Storage selection and the open are both wrapped, so any IOException or RuntimeException
	 * comes out as one IOException naming the path; getOutputStream does not wrap its errors this
	 * way.
	 */
	public static InputStream getInputStream(String path) throws IOException {
		try {
			IOStorage storage = getIOStorage(path);
			return storage.getInputStream();
		} catch (IOException | RuntimeException e) {
			throw new IOException("Issue opening " + path, e);
		}
	}

	public static OutputStream getOutputStream(String path, boolean append) throws IOException {
		IOStorage storage = getIOStorage(path);
		return storage.getOutputStream(append);
	}

	/**
	 * Returns true when anything already exists at the path, without checking that it is a
	 * directory.
	 */
	public static boolean mkdirIfNotExists(String path) throws IOException {
		if (!fileExists(path)) {
			return mkdir(path);
		} else {
			return true;
		}
	}

	public static boolean mkdir(String path) throws IOException {
		IOStorage storage = getIOStorage(path);
		return storage.mkdir();
	}

	public static void deleteDirectory(String path) throws IOException {
		deleteDirectory(path, false);
	}

	/**
	 * Only the local back end acts on retry; cloud deletion ignores it.
	 */
	public static void deleteDirectory(String path, boolean retry) throws IOException {
		IOStorage storage = getIOStorage(path);
		storage.deleteDirectory(retry);
	}

	public static void delete(String path) throws IOException {
		IOStorage storage = getIOStorage(path);
		storage.delete();
	}

	// return the names of file/dir in the path
	public static void listFiles(String path, boolean searchDir, List<String> names) throws IOException {
		// The times and sizes lists given here are thrown away after the call.
		listFiles(path, searchDir, names, new ArrayList<Long>(), new ArrayList<Long>());
	}

	public static void listFiles(String path, boolean searchDir, List<String> names, List<Long> times, List<Long> sizes)
			throws IOException {
		IOStorage storage = getIOStorage(path);
		storage.listFiles(searchDir, names, times, sizes);
	}

	/**
	 * Null times and sizes tell every back end to collect names only.
	 */
	public static List<String> listFiles(String path, boolean isDir) throws IOException {
		ArrayList<String> names = new ArrayList<>();
		listFiles(path, isDir, names, null, null);
		return names;
	}

	public static boolean fileExists(String path) throws IOException {
		IOStorage storage = getIOStorage(path);
		return storage.fileExists();
	}

	public static void rename(String src, String dst) throws IOException {
		IOStorage storage = getIOStorage(src);
		storage.rename(dst);
	}

	public static void write(String path, String data) throws IOException {
		// The file is overwritten, not appended to, and try-with-resources closes the underlying
		// storage stream.
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(IO.getOutputStream(path, false), StandardCharsets.UTF_8))) {
			out.write(data);
			out.flush();
		}
	}

	/**
	 * The existence check comes first so that a missing file gets this plain message instead of
	 * the wrapped open error.
	 */
	public static String readFile(String path) throws IOException {
		if (fileExists(path)) {
			try (InputStream in = new BufferedInputStream(getInputStream(path))) {
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		} else {
			throw new IOException("File " + path + " doesn't exists.");
		}
	}

	public static boolean isADLS() {
		return Configuration.getInstance().isADLS();
	}

	public static boolean isS3() {
		return Configuration.getInstance().isS3();
	}

	public static boolean isGS() {
		return Configuration.getInstance().isGS();
	}

	/**
	 * True only when none of the ADLS, GS and S3 flags is set.
	 */
	public static boolean isLocal() {
		return (!isADLS() && !isGS() && !isS3());
	}

	/**
	 * For example, on Windows "a/b/c" becomes "a\b\c"; where the separator is "/" the path is
	 * unchanged.
	 */
	static String win(String path) {
		return path.replace("/", File.separator);
	}

	/**
	 * A path with a leading "/" gives an empty first element, so "/a/b" splits to "", "a", "b";
	 * trailing empty parts are dropped by split.
	 */
	public static String[] splitPath(String path) {
		if (SystemUtils.IS_OS_WINDOWS && IO.isLocal()) {
			path = path.replaceAll("\\\\", "/");
		}
		return path.split("/");
	}

	/**
	 * GS is checked before S3, so GS wins if both flags are set; in every other case local files
	 * are used.
	 */
	private static IOStorage getIOStorage(String path) {
		if (isGS()) {
			return new IOCloudStorage(path, IOCloudStorage.Type.GS);
		}
		if (isS3()) {
			return new IOCloudStorage(path, IOCloudStorage.Type.S3);
		}
		return new IOLocalFileStorage(path);
	}
}
