package io.toro.coder.integrate.api.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the server's API that wraps a payload with the server's log messages.
 */
public class APIResponse {

  private Object payload;
  private final List<String> logMessages = new ArrayList<>();
  private boolean error;

  public Object getPayload() {
    return payload;
  }

  public void setPayload(final Object payload) {
    this.payload = payload;
  }

  public List<String> getLogMessages() {
    return logMessages;
  }

  public boolean isError() {
    return error;
  }
}
