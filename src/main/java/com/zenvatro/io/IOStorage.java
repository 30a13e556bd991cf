/*
 * Operations that each back end runs on the single path it was built for. listFiles fills
 * caller-owned lists that stay aligned by index, and times or sizes may be null when only names
 * are wanted.
 */
package com.zenvatro.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface IOStorage {
	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream(boolean append) throws IOException;

	public void deleteDirectory(boolean retry) throws IOException;

	public void delete() throws IOException;

	public void listFiles(boolean searchDir, List<String> names, List<Long> times, List<Long> sizes) throws IOException;

	public boolean mkdir() throws IOException;

	public boolean fileExists() throws IOException;

	public void rename(String dst) throws IOException;

	public boolean filter(String name) throws IOException;
}
