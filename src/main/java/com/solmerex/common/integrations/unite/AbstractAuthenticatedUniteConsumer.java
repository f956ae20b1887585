/*
 * Base class for Unite API callers that share an authorization token and an instance id.
 * Subclasses build their requests from getHeaders and getURI. getURI switches the endpoint to the
 * development root when setDevelopment(true) has been called, and adds a timestamp and the
 * instance id as query parameters to every URL it builds.
 */
package com.solmerex.common.integrations.unite;

import static com.solmerex.common.integrations.unite.constants.APIEndPoints.UNITE_ROOT;
import static com.solmerex.common.integrations.unite.constants.APIEndPoints.UNITE_ROOT_DEVELOPMENT;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.format.datetime.DateFormatter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class AbstractAuthenticatedUniteConsumer {

    private final String authorizationToken;
    private final String instanceId;
    /**
     * False by default. Because it can be set after construction, it affects every getURI call
     * made after that.
     */
    private boolean isDevelopment;

    protected AbstractAuthenticatedUniteConsumer(String authorizationToken, String instanceId){
        this.authorizationToken = authorizationToken;
        this.instanceId = instanceId;
    }

    protected HttpHeaders getHeaders(){
        HttpHeaders headers = new HttpHeaders();
        // The token is sent as the whole header value. No scheme prefix is added here.
        headers.add(HttpHeaders.AUTHORIZATION, authorizationToken);
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        return headers;
    }

    protected URI getURI(String httpUrl, Object... uriVariables){
        return getURI(httpUrl, null, uriVariables);
    }

    protected URI getURI(String httpUrl, MultiValueMap<String, String> params, Object... uriVariables) {
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(formatEndpointForEnvironment(httpUrl));
        DateFormatter df = new DateFormatter();
        df.setIso(DateTimeFormat.ISO.DATE_TIME);
        // The current moment is formatted as an ISO date-time, so two URIs built at different
        // times differ.
        uriBuilder.queryParam("timestamp", df.print(new Date(), Locale.ENGLISH));
        uriBuilder.queryParam("instanceId", instanceId);
        // Extra parameters are added after timestamp and instanceId. A null or empty map adds
        // nothing.
        if(!CollectionUtils.isEmpty(params))
            uriBuilder.queryParams(params);
        // The uriVariables fill the {...} placeholders in the URL in order. For example, a
        // template ending in /{hash}, given "ab12", ends in /ab12.
        return uriBuilder.buildAndExpand(uriVariables).toUri();
    }

    protected String formatEndpointForEnvironment(String endPoint) {
        if(isDevelopment){
            // String.replace swaps every occurrence of UNITE_ROOT, not just the first.
            endPoint = endPoint.replace(UNITE_ROOT, UNITE_ROOT_DEVELOPMENT);
        }
        return endPoint;
    }

    public void setDevelopment(boolean development) {
        isDevelopment = development;
    }

    protected String getAuthorizationToken() {
        return authorizationToken;
    }

    protected String getInstanceId() {
        return instanceId;
    }
}
