package com.solmerex.common.integrations.fileservice.client;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.StreamingHttpOutputMessage;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Implementation of Spring's {@link ClientHttpRequestFactory} that creates
 * instances of {@link StreamingOkHttp3ClientHttpRequest}, which allows
 * reading and writing of streams.
 */
public class StreamingOkHttp3ClientHttpRequestFactory
    implements ClientHttpRequestFactory, DisposableBean {

  private OkHttpClient client;
  /**
   * True only when this factory built its own client. destroy() releases resources only in that
   * case and leaves caller-supplied clients alone.
   */
  private final boolean defaultClient;


  // -- Constructor methods ----------------------------------------------- //

  /** Create a new instance of the {@link StreamingOkHttp3ClientHttpRequestFactory}
   *  with a default {@link OkHttpClient} client. */
  public StreamingOkHttp3ClientHttpRequestFactory() {
    this.client = new OkHttpClient();
    this.defaultClient = true;
  }

  /** Create a new instance of the {@link StreamingOkHttp3ClientHttpRequestFactory}
   *  based on the supplied {@link OkHttpClient} client. */
  public StreamingOkHttp3ClientHttpRequestFactory(OkHttpClient client) {
    Assert.notNull(client, "OkHttpClient must not be null");
    this.client = client;
    this.defaultClient = false;
  }


  // -- Setter methods ---------------------------------------------------- //

  /** Sets the read timeout for the underlying {@link OkHttpClient}. */
  public void setReadTimeout(int readTimeout) {
    // OkHttpClient is immutable, so each setter replaces the client with a rebuilt copy in
    // milliseconds. Requests created earlier keep the old client.
    this.client = this.client
      .newBuilder()
      .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
      .build();
  }

  /** Set the underlying {@link OkHttpClient}'s write timeout */
  public void setWriteTimeout(int writeTimeout) {
    // Same rebuild as the read timeout; the value is in milliseconds.
    this.client = this.client
      .newBuilder()
      .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
      .build();
  }

  /** Set the underlying {@link OkHttpClient}'s connection timeout */
  public void setConnectTimeout(int connectTimeout) {
    // Same rebuild as the read timeout; the value is in milliseconds.
    this.client = this.client
      .newBuilder()
      .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
      .build();
  }


  // -- Implements ClientHttpRequestFactory ------------------------------- //

  /** Returns a {@link StreamingOkHttp3ClientHttpRequest}. */
  @Override
  public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) {
    // Passes the current client. A later setter call does not affect a request already returned.
    return new StreamingOkHttp3ClientHttpRequest(this.client, uri, httpMethod);
  }


  // -- Implements DisposableBean ----------------------------------------- //

  @Override
  public void destroy() throws IOException {
    if (this.defaultClient) {
      // Clean up the client if we created it in the constructor
      if (this.client.cache() != null) {
        this.client.cache().close();
      }
      // Stops the dispatcher's threads, so the client can no longer run asynchronous calls.
      this.client.dispatcher().executorService().shutdown();
    }
  }


  // -- Package private methods ------------------------------------------- //

  /**
   * Builds a OkHttp {@link Request} from the specified parameters.
   *
   * @param headers HTTP headers included in the request.
   * @param messageBody StreamingHttpOutputMessage.Body used to write the bytes
   *                    into an OutputStream.
   * @param uri Destination of the request
   * @param method HTTP method of the request.
   * @return A OkHttp Request that contains an OutputStream for writing bytes
   *         in the {@link RequestBody}
   */
  static Request buildRequest(
      HttpHeaders headers,
      StreamingHttpOutputMessage.Body messageBody,
      URI uri,
      HttpMethod method)
    throws MalformedURLException {

    MediaType contentType = getContentType(headers);

    // A null message body gives OkHttp a null RequestBody. OkHttp rejects that for methods that
    // require a body, such as POST and PUT.
    RequestBody body =
        messageBody == null?
            null :
            new RequestBody() {
              @Nullable
              public MediaType contentType() {
                return contentType;
              }

              public void writeTo(@NotNull BufferedSink bufferedSink)
                  throws IOException {
                // The stream is closed after the body is written, even if writeTo throws.
                try (OutputStream os = bufferedSink.outputStream()) {
                  messageBody.writeTo(os);
                }
              }
            };

    // A URI that is not absolute throws IllegalArgumentException here. A URI whose protocol has no
    // handler throws MalformedURLException.
    URL url = uri.toURL();
    String methodName = method.name();

    Request.Builder builder =
        new Request.Builder()
            .url(url)
            .method(methodName, body);

    // addHeader is used rather than header, so every value of a multi-valued header is sent, in
    // order.
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      String headerName = entry.getKey();
      for (String headerValue : entry.getValue()) {
        builder.addHeader(headerName, headerValue);
      }
    }

    return builder.build();
  }


  // -- Private methods --------------------------------------------------- //

  /**
   * Retrieves the Content-Type header.
   * @param headers HTTP headers supplied to the request.
   * @return the OkHttp MediaType from the Content-Type header, null if it
   * does not exist.
   */
  private static MediaType getContentType(HttpHeaders headers) {
    // Only the first Content-Type value is used. A blank or missing header gives null, as does a
    // value MediaType.parse cannot read.
    String rawContentType = headers.getFirst("Content-Type");
    return StringUtils.hasText(rawContentType)?
        MediaType.parse(rawContentType) :
        null;
  }
}
