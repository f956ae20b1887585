/*
 * Sends a request through an OkHttpClient and wraps the OkHttp response. The body comes either as
 * a streaming Body given to setBody or as bytes written into getBody's buffer. executeInternal
 * uses the streaming body first and falls back to the buffer, and the factory's buildRequest makes
 * the OkHttp request. Closing either the response or the stream from its getBody closes the OkHttp
 * response.
 */
package com.solmerex.common.integrations.fileservice.client;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.StreamingHttpOutputMessage;
import org.springframework.http.client.AbstractClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;

/**
 * {@link org.springframework.http.client.ClientHttpRequest} for OkHttp whose body is written
 * straight into the OkHttp request, without buffering, when it is given as a
 * {@link StreamingHttpOutputMessage.Body}.
 */
public class StreamingOkHttp3ClientHttpRequest extends AbstractClientHttpRequest
    implements StreamingHttpOutputMessage {

  private final OkHttpClient client;
  private final URI uri;
  private final HttpMethod method;

  /**
   * Once set, executeInternal sends this body and ignores anything written to bufferedBody.
   */
  private Body body;
  /** Only used when a caller writes through getBody() instead of setBody(). */
  private ByteArrayOutputStream bufferedBody;


  // -- Constructor methods ----------------------------------------------- //

  public StreamingOkHttp3ClientHttpRequest(OkHttpClient client, URI uri, HttpMethod method) {
    this.client = client;
    this.uri = uri;
    this.method = method;
  }


  // -- Implements ClientHttpRequest -------------------------------------- //

  @Override
  public HttpMethod getMethod() {
    return method;
  }

  @Override
  public URI getURI() {
    return uri;
  }

  @Override
  public void setBody(Body body) {
    // assertNotExecuted throws once the request has run, so the body cannot be replaced
    // afterwards.
    assertNotExecuted();
    this.body = body;
  }

  @Override
  protected OutputStream getBodyInternal(HttpHeaders headers) {
    // Created lazily, so a request that uses setBody or has no body allocates no buffer. Repeated
    // calls return the same buffer.
    if (bufferedBody == null) {
      bufferedBody = new ByteArrayOutputStream();
    }
    return bufferedBody;
  }

  @Override
  protected ClientHttpResponse executeInternal(HttpHeaders headers) throws IOException {
    // A streaming body wins. If none was set but getBody was written to, the buffered bytes are
    // copied once and replayed as a Body. If neither happened, requestBody stays null and is
    // passed to buildRequest as null.
    Body requestBody = body;
    if (requestBody == null && bufferedBody != null) {
      byte[] bytes = bufferedBody.toByteArray();
      requestBody = outputStream -> outputStream.write(bytes);
    }
    // execute() is OkHttp's synchronous call. The response is not closed here because its body is
    // read later through the wrapper.
    Response response = client
        .newCall(StreamingOkHttp3ClientHttpRequestFactory.buildRequest(headers, requestBody, uri, method))
        .execute();
    return new StreamingOkHttp3ClientHttpResponse(response);
  }


  // -- Response ---------------------------------------------------------- //

  /**
   * The response of the request. Its body stream closes the OkHttp response when it is closed, so a
   * caller that keeps the stream keeps the connection until it is done reading.
   */
  private static class StreamingOkHttp3ClientHttpResponse implements ClientHttpResponse {

    private final Response response;
    /**
     * Built on the first getHeaders call and cached for later calls.
     */
    private HttpHeaders headers;

    StreamingOkHttp3ClientHttpResponse(Response response) {
      this.response = response;
    }

    @Override
    public HttpStatusCode getStatusCode() {
      return HttpStatusCode.valueOf(response.code());
    }

    @Override
    public String getStatusText() {
      return response.message();
    }

    @Override
    public HttpHeaders getHeaders() {
      if (headers == null) {
        HttpHeaders responseHeaders = new HttpHeaders();
        // Each header name is copied with all of its values, so a header that appears several
        // times keeps every value.
        for (String name : response.headers().names()) {
          responseHeaders.put(name, response.headers(name));
        }
        headers = responseHeaders;
      }
      return headers;
    }

    @Override
    public InputStream getBody() {
      ResponseBody responseBody = response.body();
      // A response without a body yields an empty stream rather than null.
      InputStream stream = responseBody != null ? responseBody.byteStream() : InputStream.nullInputStream();
      // Each call makes a new wrapper. Closing it closes the body stream and then, even if that
      // fails, the whole OkHttp response.
      return new FilterInputStream(stream) {
        @Override
        public void close() throws IOException {
          try {
            super.close();
          } finally {
            response.close();
          }
        }
      };
    }

    @Override
    public void close() {
      // Closing the OkHttp response also closes any body stream still open from getBody.
      response.close();
    }
  }
}
