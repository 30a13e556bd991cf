package com.zenvatro.io.storage;

/**
 * Unchecked failure of a cloud storage operation, thrown where a stream close or a delete can't
 * throw IOException.
 */
public class CloudStorageException extends RuntimeException {

  public CloudStorageException(Throwable cause) {
    super(cause);
  }
}
