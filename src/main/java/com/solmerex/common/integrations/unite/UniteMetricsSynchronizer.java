/*
 * Posts a batch of metrics to Unite's metrics sync endpoint and returns the response status. The
 * metrics are wrapped in UniteMetricWrapper and sent with the base class's authorization header
 * and timestamped URI.
 */
package com.solmerex.common.integrations.unite;

import static com.solmerex.common.integrations.unite.constants.APIEndPoints.SYNC_METRICS;

import com.solmerex.common.integrations.unite.requests.UniteMetric;
import com.solmerex.common.integrations.unite.requests.UniteMetricWrapper;
import com.solmerex.common.integrations.unite.utils.UniteRequestFactoryBuilder;

import java.util.Collection;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class UniteMetricsSynchronizer extends AbstractAuthenticatedUniteConsumer {

    public UniteMetricsSynchronizer(String authorizationToken, String instanceId){
        super(authorizationToken, instanceId);
    }
    
    public HttpStatusCode synchronize(Collection<UniteMetric> uniteMetrics){
        // A fresh factory and template are built for each call.
        OkHttp3ClientHttpRequestFactory requestFactory = new UniteRequestFactoryBuilder().build();
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        UniteMetricWrapper uniteMetricWrapper = new UniteMetricWrapper();
        // The metrics collection goes into the wrapper as given, with no filtering or hashing.
        uniteMetricWrapper.setMetrics(uniteMetrics);
        HttpEntity<UniteMetricWrapper> requestEntity = new HttpEntity<>(uniteMetricWrapper, getHeaders());
        ResponseEntity<Void> responseEntity = restTemplate.exchange(
                getURI(SYNC_METRICS),
                HttpMethod.POST,
                requestEntity,
                Void.class);
        
        // The response is read as Void, so the status code is the only result.
        return responseEntity.getStatusCode();
    }
}
