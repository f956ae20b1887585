/*
 * Posts a batch of integration records to Unite's integration sync endpoint and returns only the
 * response status. The records are wrapped in UniteIntegrationWrapper and sent with the base
 * class's token headers and timestamped URI.
 */
package com.solmerex.common.integrations.unite;

import static com.solmerex.common.integrations.unite.constants.APIEndPoints.SYNC_INTEGRATION;

import com.solmerex.common.integrations.unite.requests.UniteIntegration;
import com.solmerex.common.integrations.unite.requests.UniteIntegrationWrapper;
import com.solmerex.common.integrations.unite.utils.UniteRequestFactoryBuilder;

import java.util.Collection;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class UniteIntegrationsSynchronizer extends AbstractAuthenticatedUniteConsumer {

    public UniteIntegrationsSynchronizer(String authorizationToken, String instanceId){
        super(authorizationToken, instanceId);
    }
    
    public HttpStatusCode synchronize(Collection<UniteIntegration> uniteIntegrations){
        // A fresh factory and template are built for each call, as in the other Unite
        // synchronizers.
        OkHttp3ClientHttpRequestFactory requestFactory = new UniteRequestFactoryBuilder().build();
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        UniteIntegrationWrapper uniteIntegrationWrapper = new UniteIntegrationWrapper();
        // The collection goes into the wrapper unchanged. Unlike the error sync, nothing is hashed
        // or filtered here.
        uniteIntegrationWrapper.setIntegrations(uniteIntegrations);
        HttpEntity<UniteIntegrationWrapper> requestEntity = new HttpEntity<>(uniteIntegrationWrapper, getHeaders());
        ResponseEntity<Void> responseEntity = restTemplate.exchange(
                getURI(SYNC_INTEGRATION),
                HttpMethod.POST,
                requestEntity,
                Void.class);
        
        // The response is read as Void, so the status is the only result. Error statuses come back
        // as exceptions from RestTemplate, not as a return value.
        return responseEntity.getStatusCode();
    }
}
