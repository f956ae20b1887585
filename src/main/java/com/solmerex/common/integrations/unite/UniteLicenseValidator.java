/*
 * Asks Unite about this instance's license by sending an authenticated GET to the license endpoint
 * and returning the parsed response body.
 */
package com.solmerex.common.integrations.unite;

import static com.solmerex.common.integrations.unite.constants.APIEndPoints.LICENSE;

import com.solmerex.common.integrations.unite.responses.UniteLicenseVerificationResponse;
import com.solmerex.common.integrations.unite.utils.UniteRequestFactoryBuilder;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class UniteLicenseValidator extends AbstractAuthenticatedUniteConsumer{

    public UniteLicenseValidator(String authorizationToken, String instanceId){
        super(authorizationToken, instanceId);
    }
    
    public UniteLicenseVerificationResponse validate(){
        OkHttp3ClientHttpRequestFactory requestFactory = new UniteRequestFactoryBuilder().build();
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        // The request has no body. The token travels in the header, and the instance id and
        // timestamp travel in the query.
        HttpEntity<Object> requestEntity = new HttpEntity<>(getHeaders());
        ResponseEntity<UniteLicenseVerificationResponse> responseEntity = restTemplate.exchange(
                getURI(LICENSE),
                HttpMethod.GET,
                requestEntity,
                UniteLicenseVerificationResponse.class);

        // Only the body is returned. The status code is not looked at here.
        return responseEntity.getBody();
    }
}
