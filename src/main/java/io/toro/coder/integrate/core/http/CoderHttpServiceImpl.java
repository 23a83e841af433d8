package io.toro.coder.integrate.core.http;

import io.toro.coder.integrate.api.http.CoderHttpClient;
import io.toro.coder.integrate.api.http.CoderHttpService;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.component.annotations.Component;

/**
 * Each instance's base URL, such as "http://localhost:8088", is the instance preference
 * "instances/&lt;instance name&gt;" of the "io.toro.coder" node.
 */
@Component
public class CoderHttpServiceImpl implements CoderHttpService {

  @Override
  public CoderHttpClient from(String instanceName) {
    final String baseUrl = InstanceScope.INSTANCE.getNode("io.toro.coder").node("instances").get(instanceName, null);
    if (baseUrl == null) {
      throw new IllegalArgumentException(String.format("No URL for instance '%s'", instanceName));
    }
    return new CoderHttpClient(baseUrl);
  }
}
