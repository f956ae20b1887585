/*
 * Proxies release notes, application URL links and application file links from the remote service
 * to callers of this application. Each network method sends its request through the one
 * RestTemplate built in the constructor. The URI comes from getURI and the authentication headers
 * from getHeaders, both inherited from the superclass. The lookup methods return the response body
 * untyped, while the two download methods copy the remote headers onto a servlet response and then
 * stream the remote body into it. queryResults makes no network call; it pages a list the caller
 * already holds.
 */
package com.solmerex.common.integrations.unite;

import static com.solmerex.common.integrations.unite.constants.APIEndPoints.APPLICATION_FILE_LINKS;
import static com.solmerex.common.integrations.unite.constants.APIEndPoints.APPLICATION_FILE_LINKS_DOWNLOAD;
import static com.solmerex.common.integrations.unite.constants.APIEndPoints.APPLICATION_URL_LINKS;
import static com.solmerex.common.integrations.unite.constants.APIEndPoints.APPLICATION_URL_LINKS_GENERATE;
import static com.solmerex.common.integrations.unite.constants.APIEndPoints.FULL_RELEASE_NOTES;
import static com.solmerex.common.integrations.unite.constants.APIEndPoints.RELEASE_NOTES;

import com.solmerex.common.integrations.unite.utils.UniteRequestFactoryBuilder;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class UniteResourcesClient extends AbstractAuthenticatedUniteConsumer {
  private final RestTemplate restTemplate;

  /**
   * The request factory and template are built once here and reused by every call on this
   * instance, so the client can be kept and called repeatedly without rebuilding them.
   */
  public UniteResourcesClient(final String authorizationToken, final String instanceId) {
    super(authorizationToken, instanceId);
    final OkHttp3ClientHttpRequestFactory requestFactory = new UniteRequestFactoryBuilder().build();
    restTemplate = new RestTemplate(requestFactory);
  }

  /**
   * The flag is sent as the query parameter showCurrentVersionOnly with the text true or false.
   * The parsed body comes back as a plain Object, so the caller must know its shape.
   */
  public Object getReleaseNotes(final boolean showCurrentVersionOnly) {
    final MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
    params.add("showCurrentVersionOnly", Boolean.toString(showCurrentVersionOnly));
    return getUniteResponse(RELEASE_NOTES, params);
  }

  public void downloadFullReleaseNotes(final HttpServletResponse response) throws IOException {
    final ResponseEntity<Resource> uniteResponse =
        restTemplate.exchange(
            getURI(FULL_RELEASE_NOTES), HttpMethod.GET, new HttpEntity<>(getHeaders()), Resource.class);
    // Headers are copied before any body bytes are written, because once the servlet response is
    // committed, later header changes no longer reach the client. HttpHeaders reports a missing
    // length as -1.
    response.setContentType(uniteResponse.getHeaders().getContentType().toString());
    response.setContentLengthLong(uniteResponse.getHeaders().getContentLength());
    // try-with-resources closes only the remote input stream; the servlet output stream is left
    // open for the container.
    try (final InputStream inputStream = uniteResponse.getBody().getInputStream()) {
      IOUtils.copy(inputStream, response.getOutputStream());
    }
  }

  public Object getApplicationURLLinks(final MultiValueMap<String, String> params) {
    return getUniteResponse(APPLICATION_URL_LINKS, params);
  }

  /**
   * Sends a POST with the headers and no body, using id for the {id} segment of the generate
   * endpoint, and returns the raw response text as is, or null when the body is empty.
   */
  public String generateApplicationURLLink(final UUID id) {
    final String url = APPLICATION_URL_LINKS_GENERATE;
    final ResponseEntity<String> res =
        restTemplate.exchange(getURI(url, id), HttpMethod.POST, new HttpEntity<>(getHeaders()), String.class);
    return res.getBody();
  }

  public Object getApplicationFileLinks(final MultiValueMap<String, String> params) {
    return getUniteResponse(APPLICATION_FILE_LINKS, params);
  }

  public void downloadApplicationFile(final HttpServletResponse response, final UUID id) throws IOException {
    final String url = APPLICATION_FILE_LINKS_DOWNLOAD;
    final ResponseEntity<Resource> uniteResponse =
        restTemplate.exchange(
            getURI(url, id), HttpMethod.GET, new HttpEntity<>(getHeaders()), Resource.class);

    final MediaType contentType = uniteResponse.getHeaders().getContentType();
    // Here a missing content type is passed on as null instead of being dereferenced.
    response.setContentType(contentType != null ? contentType.toString() : null);
    response.setContentLengthLong(uniteResponse.getHeaders().getContentLength());

    // Uses the filename the remote sent in Content-Disposition when it is not blank. Otherwise the
    // name is unite-download- followed by the current time in milliseconds, so the fallback name
    // changes with each request time.
    if (!StringUtils.isBlank(uniteResponse.getHeaders().getContentDisposition().getFilename())) {
      response.setHeader(
          "Content-disposition",
          "attachment;filename=\""
              + uniteResponse.getHeaders().getContentDisposition().getFilename()
              + "\"");
    } else {
      response.setHeader(
          "Content-disposition", "attachment;filename=\"unite-download-" + (new Date()).getTime() + "\"");
    }
    // A response without a body still gets its headers but writes no bytes.
    if (uniteResponse.getBody() != null) {
      try (final InputStream inputStream = uniteResponse.getBody().getInputStream()) {
        IOUtils.copy(inputStream, response.getOutputStream());
      }
    }
  }

  /**
   * Shared GET helper for the untyped lookups: params become query parameters through getURI, and
   * the body is deserialized to Object with no target type.
   */
  private Object getUniteResponse(final String url, final MultiValueMap<String, String> params) {
    final ResponseEntity<Object> res =
        restTemplate.exchange(
            getURI(url, params), HttpMethod.GET, new HttpEntity<>(getHeaders()), Object.class);
    return res.getBody();
  }

  /**
   * Pages a list in memory and returns a map shaped as query holding offset, limit and total, plus
   * results holding the page. Only the first value of each parameter is read, and an absent one is
   * stored as null. A non-numeric value throws NumberFormatException, and a negative one makes
   * skip or limit throw IllegalArgumentException. Example: 10 results with offset 3 and limit 4
   * give elements 3 to 6, with total 10.
   */
  public Object queryResults(final List<Object> results, final MultiValueMap<String, String> params) {
    Integer offset = null;
    Integer limit = null;
    // total is taken before paging, so it counts every result rather than just the page.
    final int total = results.size();

    if (params.containsKey("offset")) {
      offset = Integer.parseInt(params.get("offset").get(0));
    }

    if (params.containsKey("limit")) {
      limit = Integer.parseInt(params.get("limit").get(0));
    }

    Stream<Object> resultsStream = results.stream();

    if (offset != null) {
      // An offset past the end yields an empty page, not an error.
      resultsStream = resultsStream.skip(offset);
    }

    if (limit != null) {
      resultsStream = resultsStream.limit(limit);
    }

    final Map<String, Object> query = new HashMap<>();
    query.put("offset", offset);
    query.put("limit", limit);
    query.put("total", total);

    final Map<String, Object> queryResults = new HashMap<>();
    queryResults.put("query", query);
    // The page is collected into a new ArrayList, so adding to or removing from it does not change
    // the caller's list.
    queryResults.put("results", resultsStream.collect(Collectors.toCollection(ArrayList::new)));

    return queryResults;
  }
}
