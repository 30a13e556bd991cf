/*
 * Abstract base for a file kept in a cloud object store and addressed by a bucket and key, which
 * subclass constructors fill in. Writes never go straight to the store. create or append records a
 * CREATE operation and makes a local temp file, and closing the returned CloudStorageOutputStream
 * calls execute to upload it through the subclass putObject. delete records its operation and runs
 * execute at once. Reads and uploads share a retry budget: subclasses decrement it and ask
 * onRetry, which waits and then defers to mayRetry. Static counters track wrapped input streams
 * for debug stats.
 */
package com.zenvatro.io.storage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CloudStorage
{
  private static final Logger LOGGER = LogManager.getLogger(CloudStorage.class);
  /**
   * Starting budget for open and putObject. Subclasses decrement it before calling onRetry, so 3
   * gives attempts at 2, 1 and 0, three in total, and the third failure is rethrown.
   */
  protected static final int RETRY = 3;
  /**
   * onRetry sleeps for this long between attempts, so three failed attempts add two waits, 600 ms
   * in all.
   */
  private static final long RETRY_WAITING_TIME = 300; //ms

  // control tracking leaking of S3 streams.
  private static final AtomicLong OPENED_STREAMS = new AtomicLong();
  private static final AtomicLong CLOSED_STREAMS = new AtomicLong();
  /**
   * Highest value of opened minus closed seen at any stream creation, used for the debug stats.
   */
  private static final AtomicLong MAX_CONCURRENT_STREAMS = new AtomicLong();

  protected enum Operation
  {
    CREATE, DELETE, DELETE_RECURSIVELY
  }

  /**
   * Package-visible so subclasses can set them. The base constructor leaves both null.
   */
  String bucket;
  String key;

  /**
   * Guarded by this object's monitor. finish sets it and waitExecute polls it.
   */
  private boolean done = false;
  /**
   * Pending operation read by execute. It stays null until create, append or delete sets it, and a
   * switch on a null enum throws NullPointerException.
   */
  private Operation op;
  protected File local;

  /**
   * Ignores the path. Each subclass parses bucket and key itself after calling this constructor.
   */
  public CloudStorage(String fullPath)
  {
  }

  public abstract void rename(String path) throws IOException;

  public abstract boolean exists() throws IOException;

  public abstract OutputStream doAppend() throws IOException;

  public abstract void listFiles(boolean searchDir, List<String> result, List<Long> times, List<Long> sizes) throws IOException;

  public abstract void putObject(int retry) throws IOException;

  public abstract void deleteObject() throws IOException;

  public abstract void deleteRecursively() throws IOException;

  protected abstract boolean mayRetry(Exception exception);

  protected abstract InputStream open(int retry) throws IOException;

  public abstract String getTempPrefix();

  /**
   * The temp file starts empty and the stream opens without append, so the object's whole content
   * is what gets written before close, when the upload runs.
   */
  public OutputStream create() throws IOException
  {
    op = Operation.CREATE;
    local = File.createTempFile(getTempPrefix(), getTempSuffix());
    return new CloudStorageOutputStream(this, local, false);
  }

  /**
   * Unlike create, the subclass doAppend fills the temp file with the object's current bytes and
   * returns an appending stream over it.
   */
  public OutputStream append() throws IOException
  {
    op = Operation.CREATE;
    local = File.createTempFile(getTempPrefix(), getTempSuffix());
    return doAppend();
  }

  public InputStream open() throws IOException
  {
    return open(RETRY);
  }

  /**
   * Takes the already-decremented budget. At zero or below it logs, dumps stats and returns false
   * without sleeping. An interrupt during the wait is logged and swallowed, and the retry decision
   * continues.
   */
  public boolean onRetry(int retry, String key, Exception exception)
  {
    if (retry <= 0) {
      LOGGER.warn("Fail accessing cloudstorage resource after '" + RETRY + "' retries. Path is : " + key);
      showStats();
      return false;
    }

    //Wait before retry
    try {
      Thread.sleep(RETRY_WAITING_TIME);
    }
    catch (InterruptedException e1) {
      LOGGER.warn(e1);
    }

    // delegate decision to children.
    return mayRetry(exception);
  }

  /**
   * Runs the deletion immediately rather than at a stream close, and wraps every failure,
   * including IOException, in CloudStorageException.
   */
  public void delete(boolean recurse) throws IOException
  {
    op = recurse ? Operation.DELETE_RECURSIVELY : Operation.DELETE;
    try {
      execute();
    }
    catch (Exception e) {
      throw new CloudStorageException(e);
    }
  }

  public String getTempSuffix()
  {
    return ".tmp";
  }

  public void execute() throws IOException, InterruptedException
  {
    switch (op) {
      case CREATE:
        putObject(RETRY);
        break;

      case DELETE:
        deleteObject();
        break;

      case DELETE_RECURSIVELY:
        deleteRecursively();
        break;
    }
  }

  /**
   * Each wait lasts up to timeout ms, and the loop waits again until done is true, so timeout does
   * not bound the total time. Interrupts are logged and the loop keeps waiting.
   */
  public synchronized CloudStorage waitExecute(long timeout)
  {
    while (!done) {
      try {
        wait(timeout);
      }
      catch (InterruptedException e) {
        LOGGER.error("Interrupted execute.",e);
      }
    }
    return this;
  }

  /**
   * The File.delete result is ignored, so a temp file that cannot be removed stays on disk
   * silently.
   */
  public synchronized void finish()
  {
    done = true;

    // temporary file is no longer necessary.
    if (local != null) {
      //noinspection ResultOfMethodCallIgnored
      local.delete();
    }
  }

  /**
   * "a/b" becomes "a/b/", while "" stays "" so that a bucket root lists with an empty prefix.
   */
  protected String maybeAddTrailingSlash(String key)
  {
    if (!key.isEmpty() && !key.endsWith("/")) {
      return key + '/';
    }
    return key;
  }

  protected static class CloudStorageOutputStream extends BufferedOutputStream
  {
    private boolean closed = false;

    private final CloudStorage file;

    /**
     * The append flag is passed to FileOutputStream. true keeps bytes that doAppend already copied
     * into the temp file.
     */
    CloudStorageOutputStream(CloudStorage file, File localFile, boolean append) throws FileNotFoundException
    {
      super(new FileOutputStream(localFile, append));

      this.file = file;
    }

    /**
     * closed is set before any work, so a second close does nothing even if the first one threw.
     * Flushing the file comes first, then the upload.
     */
    @Override
    public void close()
    {
      if (closed) {
        return;
      }
      closed = true;

      try {
        super.close();
      }
      catch (IOException e) {
        // On a flush failure the temp file is deleted and execute is skipped, so nothing partial
        // is uploaded.
        LOGGER.error("An error occurs during closing stream for file " + file.local.getAbsolutePath(), e);
        file.local.delete();
        throw new CloudStorageException(e);
      }

      try {
        file.execute();
      }
      catch (Exception e) {
        throw new CloudStorageException(e);
      }
    }
  }

  protected static class CloudStorageInputStream extends InputStream
  {
    private final InputStream wrapped;

    public CloudStorageInputStream(InputStream wrapped)
    {
      this.wrapped = wrapped;

      // compute leak
      long opened = OPENED_STREAMS.incrementAndGet();
      // Estimate of streams still open, e.g. 5 opened and 3 closed gives 2.
      long concurrent = opened - CLOSED_STREAMS.get();
      MAX_CONCURRENT_STREAMS.updateAndGet(x -> Math.max(x, concurrent));
    }

    @Override
    public boolean markSupported()
    {
      return wrapped.markSupported();
    }

    @Override
    public synchronized void reset() throws IOException
    {
      wrapped.reset();
    }

    @Override
    public synchronized void mark(int readlimit)
    {
      wrapped.mark(readlimit);
    }

    @Override
    public int available() throws IOException
    {
      return wrapped.available();
    }

    @Override
    public long skip(long n) throws IOException
    {
      return wrapped.skip(n);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
      return wrapped.read(b, off, len);
    }

    @Override
    public int read() throws IOException
    {
      return wrapped.read();
    }

    @Override
    public void close() throws IOException
    {
      // Counted only after the wrapped close returns, so a close that throws leaves the stream
      // counted as open.
      wrapped.close();
      CLOSED_STREAMS.getAndIncrement();
    }
  }

  /**
   * Splits on "/" and returns one segment. For example "a/b/c.txt" at position 2 gives "c.txt",
   * and "a/b/" at position 1 gives "b" because split drops the trailing empty part. A position
   * past the end throws ArrayIndexOutOfBoundsException.
   */
  protected String getName(String name, int position)
  {
    String[] names = name.split("/");
    return names[position];
  }

  protected static void showStats()
  {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("S3 streams OPENED="+OPENED_STREAMS.get()+", CLOSED="+CLOSED_STREAMS.get()+", MAX CONCURRENT="+
          MAX_CONCURRENT_STREAMS.get()+", LEAK="+(OPENED_STREAMS.get() - CLOSED_STREAMS.get()));
    }
  }
}
