/*
 * Pings the Unite service and returns the response body as plain text. Unlike the authenticated
 * consumers, it sends no authorization header, timestamp or instance id. It picks the development
 * root only through the flag fixed at construction.
 */
package com.solmerex.common.integrations.unite;

import static com.solmerex.common.integrations.unite.constants.APIEndPoints.PING;
import static com.solmerex.common.integrations.unite.constants.APIEndPoints.UNITE_ROOT;
import static com.solmerex.common.integrations.unite.constants.APIEndPoints.UNITE_ROOT_DEVELOPMENT;

import com.solmerex.common.integrations.unite.utils.UniteRequestFactoryBuilder;

import java.net.URI;
import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class UniteConnectivityValidator {

    private final boolean isDevelopment;
    
    public UniteConnectivityValidator(boolean isDevelopment){
        this.isDevelopment = isDevelopment;
    }
    
    public String validate(){
        // A fresh factory and template are built for each call. Error statuses come back as
        // exceptions from RestTemplate's default error handler, not as a returned body.
        OkHttp3ClientHttpRequestFactory requestFactory = new UniteRequestFactoryBuilder().build();
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        HttpEntity<Object> requestEntity = new HttpEntity<>(getHeaders());
        ResponseEntity<String> responseEntity = restTemplate.exchange(
                getURI(),
                HttpMethod.GET,
                requestEntity,
                String.class);

        return responseEntity.getBody();
    }

    private HttpHeaders getHeaders(){
        HttpHeaders headers = new HttpHeaders();
        // Plain-text headers match the String.class response type.
        headers.setContentType(MediaType.TEXT_PLAIN);
        headers.setAccept(Collections.singletonList(MediaType.TEXT_PLAIN));
        return headers;
    }

    private URI getURI() {
        String pingEndPoint = PING;
        if(isDevelopment){
            // Same root swap as the base class's formatEndpointForEnvironment.
            pingEndPoint = pingEndPoint.replace(UNITE_ROOT, UNITE_ROOT_DEVELOPMENT);
        }
        // Calls build() without any expansion, so the ping URL is used as written, with no query
        // parameters.
        return UriComponentsBuilder.fromHttpUrl(pingEndPoint).build().toUri();
    }
}
