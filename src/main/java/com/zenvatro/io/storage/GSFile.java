package com.zenvatro.io.storage;

import com.google.api.gax.paging.Page;
import com.google.cloud.ReadChannel;
import com.google.cloud.WriteChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GSFile extends CloudStorage
{
  private static final String GS_PREFIX = "gs://";
  private static final int GS_PREFIX_LENGTH = GS_PREFIX.length();
  private static final Logger LOGGER = LogManager.getLogger(GSFile.class);
  private static final Storage STORAGE;
  /**
   * Size of the ByteBuffer used by the copy loops in doAppend and putObject.
   */
  private static final int BUFFER_SIZE = 16384; // 16K

  static {
    // Logs where the default credentials are looked up before the shared client is created.
    LOGGER.info("GS config file: (" + System.getenv("GOOGLE_APPLICATION_CREDENTIALS") + ")");
    STORAGE = StorageOptions.getDefaultInstance().getService();
  }

  public GSFile(String path)
  {
    super(path);

    int bucketIndex = path.indexOf('/', GS_PREFIX_LENGTH);
    if(bucketIndex == -1) {
      bucket = path.substring(GS_PREFIX_LENGTH);
      key = "";
    }
    else {
      bucket = path.substring(GS_PREFIX_LENGTH, bucketIndex);
      key = path.substring(bucketIndex + 1);
    }
  }

  @Override
  public void listFiles(boolean searchDir, List<String> names, List<Long> times, List<Long> sizes) throws IOException
  {
    try {
      String keyDir = maybeAddTrailingSlash(key);
      // currentDirectory limits the listing to one level, so deeper contents come back as single
      // entries whose names end in "/".
      Page<Blob> blobs = STORAGE.list(bucket,
          Storage.BlobListOption.prefix(keyDir),
          Storage.BlobListOption.currentDirectory()
      );

      // Number of segments in the prefix, which is also the index of the child's segment in each
      // full name. "a/b/" gives 2, so "a/b/c" maps to "c". The bucket root gives 0.
      int keyLength = keyDir.isEmpty() ? 0 : keyDir.split("/").length;
      for (Blob blob : blobs.iterateAll()) {
        // Skips a placeholder blob named exactly as the directory itself.
        if (blob.getName().equals(keyDir)) {
          continue;
        }
        boolean isDir = blob.isDirectory() || blob.getName().endsWith("/");
        if (isDir != searchDir) {
          continue;
        }
        // times and sizes are optional. When given, they receive one entry per added name, in the
        // same order.
        names.add(getName(blob.getName(), keyLength));

        if (times != null) {
          times.add(blob.getUpdateTime());
        }
        if (sizes != null) {
          sizes.add(blob.getSize());
        }
      }
    }
    catch (StorageException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public String getTempPrefix()
  {
    return "indxmgs";
  }

  @Override
  public void rename(String newPath) throws IOException
  {
    try {
      // Like S3File: the destination path gives the key, the copy stays in this bucket and the
      // source goes once the copy is done. A missing source fails the copy.
      STORAGE.copy(Storage.CopyRequest.of(BlobId.of(bucket, key), BlobId.of(bucket, new GSFile(newPath).key))).getResult();
      STORAGE.delete(bucket, key);
    }
    catch (StorageException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public boolean exists() throws IOException
  {
    try {
      Blob blob = STORAGE.get(bucket, key);
      // A key counts as existing if a blob is stored there or if anything is listed under key plus
      // "/".
      return (blob != null && blob.exists()) || isDirectory();
    }
    catch (StorageException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * Returns on the first listed entry without reading it. With an empty key the prefix is "", so
   * any non-empty bucket counts as a directory.
   */
  private boolean isDirectory()
  {
    String dirKey = maybeAddTrailingSlash(key);
    Page<Blob> blobs = STORAGE.list(bucket,
        Storage.BlobListOption.prefix(dirKey),
        Storage.BlobListOption.currentDirectory()
    );

    // any entry under the prefix means a directory
    for (Blob blob : blobs.iterateAll()) {
      return true;
    }

    return false;
  }

  @Override
  protected InputStream open(int retry)
  {
    try {
      BlobId blobId = BlobId.of(bucket, key);
      // The stream is not wrapped in CloudStorageInputStream, so it does not appear in the base
      // stream counters.
      return Channels.newInputStream(STORAGE.reader(blobId));
    }
    catch (StorageException e) {
      // The budget is decremented before the check, as in the base class example. Once it is
      // spent, the unchecked StorageException propagates as it is.
      if (onRetry(--retry, key, e)) {
        return open(retry);
      }
      throw e;
    }
  }

  @Override
  public OutputStream doAppend() throws IOException
  {
    try {
      BlobId blobId = BlobId.of(bucket, key);
      Blob blob = STORAGE.get(blobId);
      // A missing blob or a directory entry leaves the temp file empty, so the append behaves like
      // create.
      if (blob != null && blob.exists() && !blob.isDirectory()) {
        try (ReadChannel reader = STORAGE.reader(blobId);
             FileOutputStream fos = new FileOutputStream(local)) {
          ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
          FileChannel fc = fos.getChannel();
          // Standard buffer cycle: flip to read what the channel filled, write it to the file,
          // clear for the next read.
          while (reader.read(buffer) != -1) {
            buffer.flip();
            fc.write(buffer);
            buffer.clear();
          }
        }
      }
    }
    catch (StorageException e) {
      throw new IOException(e.getMessage(), e);
    }

    // Appending stream over the temp file, so new bytes follow the downloaded content and close
    // uploads the whole file.
    return new CloudStorageOutputStream(this, local, true);
  }

  @Override
  public void putObject(int retry) throws IOException
  {
    try {
      BlobInfo blobInfo = BlobInfo.newBuilder(bucket, key).build();

      // Closing the write channel at the end of this try completes the upload.
      try (WriteChannel writer = STORAGE.writer(blobInfo)) {
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        try (FileInputStream input = new FileInputStream(local)) {
          FileChannel fc = input.getChannel();
          while (fc.read(buffer) >= 0) {
            buffer.flip();
            writer.write(buffer);
            buffer.clear();
          }
        }
      }
    }
    catch (StorageException e) {
      if (onRetry(--retry, key, e)) {
        // Retries the whole upload from the start of the temp file with the smaller budget.
        putObject(retry);
      }
      else {
        throw e;
      }
    }
  }

  @Override
  public void deleteObject() throws IOException
  {
    try {
      // A missing blob is a no-op rather than an error.
      Blob blob = STORAGE.get(bucket, key);
      if (blob != null) {
        blob.delete();
      }
    }
    catch (StorageException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  @Override
  public void deleteRecursively() throws IOException
  {
    try {
      // The slash keeps sibling keys such as "a/bc" from matching "a/b".
      Page<Blob> blobs = STORAGE.list(bucket, Storage.BlobListOption.prefix(key.endsWith("/") ? key : key + "/"));
      for (Blob blob : blobs.iterateAll()) {
        STORAGE.delete(blob.getBlobId());
      }
    }
    catch (StorageException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * 404 and 403 stop retrying. Any other status, e.g. 503, and any exception that is not a
   * StorageException allow another attempt.
   */
  @Override
  protected boolean mayRetry(Exception exception)
  {
    if (exception instanceof StorageException) {
      StorageException e = (StorageException) exception;
      //TODO Check retry logic with returned error codes
      int statusCode = e.getCode();
      return !(statusCode == 404 || statusCode == 403);
    }
    return true;
  }
}
