package io.toro.coder.integrate.api.http;

public interface CoderHttpService {

  /**
   * A new client for the named server instance; throws when no instance has that name.
   */
  CoderHttpClient from(String instanceName);
}
