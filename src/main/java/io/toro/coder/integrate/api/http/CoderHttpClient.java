/*
 * Builds and sends one HTTP request to a server instance. Fluent calls set the method, the
 * headers, the URL pieces and the body, and then executeAsync sends the request on one HTTP client
 * shared by all instances. The URL is the base URL followed by encoded path segments and a query,
 * both built by UrlBuilder. A reply with status 200 is decoded by payload type. Any other reply
 * keeps its body text as the status message.
 */
package io.toro.coder.integrate.api.http;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * One request to a server instance's API over HTTP. A payload of type InputStream is the raw
 * body; any other is read from JSON.
 */
public class CoderHttpClient {

  private static final String CODER_API = "/api/coder";
  /**
   * Shared by every client and pinned to HTTP/1.1, so the client never tries to upgrade to HTTP/2.
   */
  private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Headers collect here; setHeader replaces an earlier value of the same name instead of adding a
   * second one.
   */
  private final HttpRequest.Builder request = HttpRequest.newBuilder();
  private final UrlBuilder url;
  /**
   * GET with an empty body until changed, so a client with no other setup sends a plain GET.
   */
  private String method = "GET";
  private HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.noBody();

  public CoderHttpClient(String baseUrl) {
    url = new UrlBuilder(baseUrl);
  }

  public CoderHttpClient get() {
    method = "GET";
    return this;
  }

  public CoderHttpClient post() {
    method = "POST";
    return this;
  }

  public CoderHttpClient delete() {
    method = "DELETE";
    return this;
  }

  public CoderHttpClient header(String name, String value) {
    request.setHeader(name, value);
    return this;
  }

  public CoderHttpClient acceptJSON() {
    return header("Accept", "application/json");
  }

  public CoderHttpClient url(Consumer<UrlBuilder> change) {
    change.accept(url);
    return this;
  }

  /**
   * toByteArray copies the bytes now, so anything written to the buffer afterwards is not sent.
   */
  public CoderHttpClient bodyByteArray(ByteArrayOutputStream content) {
    body = HttpRequest.BodyPublishers.ofByteArray(content.toByteArray());
    return this;
  }

  public URI getUrl() {
    return URI.create(url.path.toString() + url.query);
  }

  public <T> CompletableFuture<CoderHttpResponse<T>> executeAsync(Class<T> payloadType) {
    return send(MAPPER.constructType(payloadType));
  }

  public <T> CompletableFuture<CoderHttpResponse<T>> executeAsync(CoderTypeReference<T> payloadType) {
    return send(MAPPER.constructType(payloadType));
  }

  /**
   * A request that gets no reply gives status -1 and the cause, not a failed future.
   */
  private <T> CompletableFuture<CoderHttpResponse<T>> send(JavaType payloadType) {
    // The request is built at send time, so the URL, method and body set up to this point are the
    // ones used.
    final HttpRequest httpRequest = request.uri(getUrl()).method(method, body).build();
    // The whole body is buffered, so read can either wrap it as a stream or pass it to Jackson.
    // Inside handle, response is null exactly when cause is set, so read always gets a reply.
    return HTTP.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofByteArray())
        .handle((response, cause) -> cause != null ? new CoderHttpResponse<T>(-1, cause.getMessage(), null, cause)
            : this.<T>read(response, payloadType));
  }

  @SuppressWarnings("unchecked")
  private <T> CoderHttpResponse<T> read(HttpResponse<byte[]> response, JavaType payloadType) {
    // Every status other than 200, other 2xx codes included, is treated as a failure: the body,
    // decoded as UTF-8, becomes the message and the content stays null.
    if (response.statusCode() != 200) {
      return new CoderHttpResponse<>(response.statusCode(), new String(response.body(), StandardCharsets.UTF_8), null, null);
    }
    try {
      // getRawClass compares the erased class, so only a request for exactly InputStream gets the
      // raw bytes; a subclass would go through Jackson.
      final Object content = payloadType.getRawClass() == InputStream.class ? new ByteArrayInputStream(response.body())
          : MAPPER.readValue(response.body(), payloadType);
      return new CoderHttpResponse<>(200, null, (T) content, null);
    } catch (IOException ex) {
      // Thrown inside the handle stage, so a body that does not parse makes the future fail with a
      // CompletionException that wraps this exception; it does not give status -1.
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Form encoding turns a space into "+", which paths then rewrites to "%20". A literal "+" in a
   * name is already "%2B" and is left alone. Query values keep "+".
   */
  private static String encode(String text) {
    return URLEncoder.encode(text, StandardCharsets.UTF_8);
  }

  /**
   * The request's URL: the instance's base URL, then the API's path and its query.
   */
  public static class UrlBuilder {

    /**
     * Starts as the base URL and only grows; nothing removes a segment once it has been appended.
     */
    private final StringBuilder path;
    private final StringBuilder query = new StringBuilder();

    UrlBuilder(String baseUrl) {
      path = new StringBuilder(baseUrl);
    }

    public UrlBuilder withCoderApi() {
      path.append(CODER_API);
      return this;
    }

    /**
     * Appends each segment of each path, so "pkg/a b.txt" adds two segments.
     */
    public UrlBuilder paths(String... paths) {
      // Joining and then splitting drops empty segments, so leading, trailing and doubled slashes
      // vanish. paths("/pkg/", "a b.txt") joins to "/pkg//a b.txt", splits to "", "pkg", "", "a
      // b.txt", and appends "/pkg/a%20b.txt".
      for (String segment : String.join("/", paths).split("/")) {
        if (!segment.isEmpty()) {
          path.append('/').append(encode(segment).replace("+", "%20"));
        }
      }
      return this;
    }

    public UrlBuilder param(String name, Object value) {
      // The first parameter opens the query with "?" and later ones follow "&"; both name and
      // value are form-encoded, and a null value is sent as the text "null".
      query.append(query.length() == 0 ? '?' : '&').append(encode(name)).append('=').append(encode(String.valueOf(value)));
      return this;
    }
  }
}
