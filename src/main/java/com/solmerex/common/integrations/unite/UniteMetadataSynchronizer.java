/*
 * Sends a single UniteMetadata object to Unite's metadata endpoint with PUT, authenticated through
 * the base class, and returns the HTTP status.
 */
package com.solmerex.common.integrations.unite;

import static com.solmerex.common.integrations.unite.constants.APIEndPoints.SYNC_METADATA;

import com.solmerex.common.integrations.unite.requests.UniteMetadata;
import com.solmerex.common.integrations.unite.utils.UniteRequestFactoryBuilder;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class UniteMetadataSynchronizer extends AbstractAuthenticatedUniteConsumer {

    public UniteMetadataSynchronizer(String authorizationToken, String instanceId){
        super(authorizationToken, instanceId);
    }
    
    public HttpStatusCode synchronize(UniteMetadata uniteMetadata){
        OkHttp3ClientHttpRequestFactory requestFactory = new UniteRequestFactoryBuilder().build();
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        // The metadata object is the request body itself, not wrapped the way the collection-based
        // synchronizers wrap theirs.
        HttpEntity<UniteMetadata> requestEntity = new HttpEntity<>(uniteMetadata, getHeaders());
        // Uses PUT, where the error, integration and metrics syncs use POST.
        ResponseEntity<Void> responseEntity = restTemplate.exchange(
                getURI(SYNC_METADATA),
                HttpMethod.PUT,
                requestEntity,
                Void.class);
        
        return responseEntity.getStatusCode();
    }
}
