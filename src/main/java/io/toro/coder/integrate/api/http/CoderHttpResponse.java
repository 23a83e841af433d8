/*
 * An immutable result of one request. As CoderHttpClient fills it, a 200 reply sets only the
 * content; any other status sets only the message, which is the body text; status -1 sets the
 * message and the cause.
 */
package io.toro.coder.integrate.api.http;

/**
 * Status -1 stands for a request that got no reply; its cause says why.
 */
public class CoderHttpResponse<T> {

  private final int status;
  private final String statusMessage;
  private final T content;
  private final Throwable cause;

  public CoderHttpResponse(int status, String statusMessage, T content, Throwable cause) {
    this.status = status;
    this.statusMessage = statusMessage;
    this.content = content;
    this.cause = cause;
  }

  public int getStatus() {
    return status;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public T getContent() {
    return content;
  }

  public Throwable getCause() {
    return cause;
  }
}
