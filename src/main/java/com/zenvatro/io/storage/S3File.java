package com.zenvatro.io.storage;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkClientException;
import com.amazonaws.retry.RetryPolicy;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.Copy;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.zenvatro.configuration.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3File extends CloudStorage
{
  private static final Logger LOGGER = LogManager.getLogger(S3File.class);
  private static final String S3_TEMP_PREFIX = "indxmawsvisualdoop";
  private static final String S3_TEMP_SUFFIX = ".tmp";
  /**
   * Per-request retry count inside the SDK client, applied beneath each of the three attempts
   * counted by onRetry.
   */
  private static final int S3_RETRY = 50;
  private static final int S3_CONNECTIONS = 4096;
  /**
   * Connect timeout in milliseconds (30 s). The socket timeout below is 300 s.
   */
  private static final int S3_CONNECT_TIMEOUT = 30000;
  private static final int S3_SOCKET_TIMEOUT = 300000;

  static AmazonS3Client s3;
  private static TransferManager TRANSFERS;

  static {
    ClientConfiguration conf = new ClientConfiguration();

    // set up logging and control for retry
    RetryPolicy retryPolicy = conf.getRetryPolicy();
    LOGGER.info("Default Retry Policy : " + retryPolicy.getRetryCondition().getClass().getName() + ", max-retry="
        + retryPolicy.getMaxErrorRetry() + ", honored=" + retryPolicy.isMaxErrorRetryInClientConfigHonored());

    // custom retry count and strategy.
    LOGGER.info("Default Retry Count : " + conf.getMaxErrorRetry() + " backoffPolicy: " + retryPolicy.getBackoffStrategy());
    conf.setMaxErrorRetry(S3_RETRY);

    // customize client connections
    conf.setMaxConnections(S3_CONNECTIONS);
    conf.setConnectionTimeout(S3_CONNECT_TIMEOUT);
    conf.setSocketTimeout(S3_SOCKET_TIMEOUT);
    // Pooled connections idle for more than 500 ms are checked before reuse.
    conf.setValidateAfterInactivityMillis(500);

    // enabled TCP keep alive
    conf.setUseTcpKeepAlive(true);

    // instantiate AWS services
    s3 = new AmazonS3Client(conf);
    TRANSFERS = new TransferManager(s3);
  }

  public S3File(String fullPath)
  {
    super(fullPath);

    int idx = fullPath.indexOf(':');
    if (idx > 0 && fullPath.substring(0, idx).equalsIgnoreCase("S3A")) {
      String path = fullPath.substring(idx + 3); // skip '://'
      // get bucket and form key
      int ibucket = path.indexOf('/');
      bucket = path.substring(0, ibucket);
      key = path.substring(ibucket + 1);
    }
    else {
      // default to namespace bucket and save full path as key
      bucket = Configuration.getInstance().getBucket();
      key = fullPath;
    }
  }

  @Override
  public void rename(String path) throws IOException
  {
    rename(new S3File(path));
  }

  /**
   * The copy stays in this bucket and takes only the destination's key. The source is deleted only
   * after the copy result arrives, so a failed copy leaves it in place. Interruption is wrapped in
   * IOException together with SDK failures.
   */
  public void rename(S3File dstKey) throws IOException
  {
    CopyObjectRequest request = new CopyObjectRequest(bucket, key, bucket, dstKey.key);
    Copy copy = TRANSFERS.copy(request);
    try {
      copy.waitForCopyResult();
      s3.deleteObject(bucket, key);
    }
    catch (AmazonClientException | InterruptedException ex) {
      throw new IOException("Rename fail", ex);
    }
  }

  @Override
  public boolean exists()
  {
    return s3.doesObjectExist(bucket, key) || isDirectory();
  }

  /**
   * Because of the "/" delimiter, nested objects show up as common prefixes. Any summary or prefix
   * under key plus "/" makes it a directory.
   */
  private boolean isDirectory()
  {
    String keyDir = maybeAddTrailingSlash(key);
    ListObjectsRequest req = createListObjectsRequest(keyDir, "/");
    ObjectListing listing = listFolder(req);
    return !listing.getObjectSummaries().isEmpty() || !listing.getCommonPrefixes().isEmpty();
  }

  @Override
  public void deleteRecursively()
  {
    // No delimiter is given here, so the listing reaches every depth under the directory.
    String dirKey = key.endsWith("/") ? key : key + "/";
    // Fetches further pages while the listing is truncated, and stops when the last page is done.
    for (ObjectListing objectListing = listFolder(bucket, dirKey); objectListing != null; objectListing = objectListing.isTruncated() ? s3.listNextBatchOfObjects(objectListing) : null) {
      for (Iterator<S3ObjectSummary> objIter = objectListing.getObjectSummaries().iterator(); objIter.hasNext(); ) {
        try {
          s3.deleteObject(bucket, objIter.next().getKey());
        }
        catch (SdkClientException e) {
          // failures on single objects are ignored
        }
      }
    }
    // Afterwards the key itself is removed, which covers a plain object or a directory marker with
    // that name.
    s3.deleteObject(bucket, key);
  }

  @Override
  public void putObject(int retry)
  {
    try {
      s3.putObject(bucket, key, local);
    }
    catch (SdkClientException e) {
      if (onRetry(--retry, key, e)) {
        // The return skips the rethrow below once a retried upload succeeds.
        putObject(retry);
        return;
      }
      throw e;
    }
  }

  @Override
  protected InputStream open(int retry)
  {
    try {
      // Wrapped so that the opened and closed counters in the base class track this stream.
      return new CloudStorageInputStream(
          s3.getObject(bucket, key).getObjectContent());
    }
    catch (SdkClientException e) {
      if (onRetry(--retry, key, e)) {
        return open(retry);
      }
      throw e;
    }
  }

  @Override
  public OutputStream doAppend() throws IOException
  {
    // The existence check and download run once, without the onRetry budget. copyInputStreamToFile
    // replaces the temp file's contents.
    if (s3.doesObjectExist(bucket, key)) {
      try (InputStream is = s3.getObject(bucket, key).getObjectContent()) {
        FileUtils.copyInputStreamToFile(is, local);
      }
    }
    return new CloudStorageOutputStream(this, local, true);
  }

  @Override
  public void deleteObject()
  {
    s3.deleteObject(bucket, key);
  }

  @Override
  public void listFiles(boolean searchDir, List<String> names, List<Long> times, List<Long> sizes)
  {
    String keyDir = maybeAddTrailingSlash(key);
    // Segment count of the prefix, used as the child's index. "a/b/" gives 2, so "a/b/c" maps to
    // "c".
    int keyLength = keyDir.isEmpty() ? 0 : keyDir.split("/").length;
    ListObjectsRequest req = createListObjectsRequest(keyDir, "/");
    for (ObjectListing listing = listFolder(req); listing != null; listing = listing.isTruncated() ? s3.listNextBatchOfObjects(listing) : null) {
      for (S3ObjectSummary summary : listing.getObjectSummaries()) {
        // Zero-size keys ending in "/" are directory markers and the rest are files, so searchDir
        // selects one kind.
        boolean isDir = isDirectory(summary.getKey(), summary.getSize());
        if (isDir != searchDir) {
          continue;
        }
        // Drops the "a/b/" marker itself (2 segments, not 2+1) while keeping "a/b/c" and "a/b/c/"
        // (3 segments).
        if (!isDirectChildren(summary.getKey(), keyDir)) {
          continue;
        }
        names.add(getName(summary.getKey(), keyLength));
        if (times != null) {
          times.add(summary.getLastModified().getTime());
        }
        if (sizes != null) {
          sizes.add(summary.getSize());
        }
      }

      if (searchDir) {
        for (String prefix : listing.getCommonPrefixes()) {
          if (!isDirectChildren(prefix, keyDir)) {
            continue;
          }
          names.add(getName(prefix, keyLength));
          if (times != null) {
            // Prefixes have no time or size, so 0 is added to keep times and sizes aligned with
            // names.
            times.add(0L);
          }
          if (sizes != null) {
            sizes.add(0L);
          }
        }

      }
    }
  }

  @Override
  public String getTempPrefix()
  {
    return S3_TEMP_PREFIX;
  }

  @Override
  public String getTempSuffix()
  {
    return S3_TEMP_SUFFIX;
  }

  private ObjectListing listFolder(ListObjectsRequest request)
  {
    return retryListFolder(request, RETRY);
  }

  /**
   * Recursive retry over the same request. The prefix serves as the path in onRetry's log.
   */
  private ObjectListing retryListFolder(ListObjectsRequest request, int retry)
  {
    try {
      return s3.listObjects(request);
    }
    catch (SdkClientException e) {
      if (onRetry(--retry, request.getPrefix(), e)) {
        return retryListFolder(request, retry);
      }
      throw e;
    }
  }

  private ObjectListing listFolder(String bucket, String key)
  {
    return retryListFolder(bucket, key, RETRY);
  }

  /**
   * Overload without a delimiter or a page size, used by deleteRecursively.
   */
  private ObjectListing retryListFolder(String bucket, String key, int retry)
  {
    try {
      return s3.listObjects(bucket, key);
    }
    catch (SdkClientException e) {
      if (onRetry(--retry, key, e)) {
        return retryListFolder(bucket, key, retry);
      }
      throw e;
    }
  }

  /**
   * 404 and 403 stop retrying. Other S3 statuses, and client-side SdkClientException such as
   * network failures, allow another attempt.
   */
  @Override
  protected boolean mayRetry(Exception exception)
  {
    if (exception instanceof AmazonS3Exception) {
      AmazonS3Exception e = (AmazonS3Exception) exception;
      //TODO Check retry logic with returned error codes
      int statusCode = e.getStatusCode();
      return !(statusCode == 404 || statusCode == 403);
    }
    return true;
  }

  /**
   * Compares segment counts only and relies on the request prefix to ensure the name is under
   * root. An empty root counts as 0 segments, so single-segment names are its children.
   */
  private boolean isDirectChildren(String name, String root)
  {
    String[] roots = root.isEmpty() ? new String[]{} : root.split("/");
    String[] names = name.split("/");
    return names.length == roots.length + 1;
  }

  private static boolean isDirectory(String name, long size)
  {
    return !name.isEmpty() && name.charAt(name.length() - 1) == '/' && size == 0;
  }

  private ListObjectsRequest createListObjectsRequest(String key, String delimiter)
  {
    ListObjectsRequest request = new ListObjectsRequest();
    request.setBucketName(bucket);
    // Asks for up to 5000 keys per page. The service may return fewer, and callers follow
    // isTruncated for the rest.
    request.setMaxKeys(5000);
    request.setPrefix(key);
    if (delimiter != null) {
      request.setDelimiter(delimiter);
    }
    return request;
  }
}
