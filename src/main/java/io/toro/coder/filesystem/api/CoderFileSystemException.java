/*
 * A checked failure of a file-system call that carries a numeric code beside its message or cause;
 * the tests identify failures by this code.
 */
package io.toro.coder.filesystem.api;

public class CoderFileSystemException extends Exception {

  private final int code;

  public CoderFileSystemException(String message, int code) {
    super(message);
    this.code = code;
  }

  public CoderFileSystemException(Throwable cause, int code) {
    super(cause);
    this.code = code;
  }

  public CoderFileSystemException(String message, Throwable cause, int code) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
