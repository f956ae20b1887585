/*
 * Checks an hCaptcha token by posting it, with the configured secret and site key, as form
 * parameters to a siteverify endpoint, and returns the parsed verification body. Each validate
 * call builds a new OkHttp-backed RestTemplate from the current timeout fields, so setter changes
 * apply from the next call on. Network and HTTP failures reach the caller as RestClientException.
 */
package com.solmerex.common.integrations.hcaptcha;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class HCaptchaResponseValidator {

    /**
     * The default endpoint. setVerificationUrl can replace it for a single instance.
     */
    private static final String VERIFICATION_URL = "https://hcaptcha.com/siteverify";
    private final String secret;
    private final String siteKey;
    /**
     * These timeouts are in milliseconds, as Spring's OkHttp3ClientHttpRequestFactory reads them:
     * 500 ms to connect, 1000 ms to read and 500 ms to write.
     */
    private int connectionTimeout = 500;
    private int readTimeout = 1000;
    private int writeTimeout = 500;
    private String verificationUrl = VERIFICATION_URL;

    public HCaptchaResponseValidator(String secret, String siteKey) {
        this.secret = secret;
        this.siteKey = siteKey;
    }

    public HCaptchaVerificationResponse validate(String hcaptchaResponse) throws RestClientException {
        // Passes null for the IP, which the overload filters out, so no remoteip field is sent.
        return validate(hcaptchaResponse, null);
    }

    public HCaptchaVerificationResponse validate(String hcaptchaResponse, String remoteIp) throws RestClientException {
        MultiValueMap<String, Object> parameters = new LinkedMultiValueMap<>();
        parameters.add("secret", secret);
        parameters.add("siteKey", siteKey);
        parameters.add("response", hcaptchaResponse);
        // A null or blank IP leaves out the remoteip field. LinkedMultiValueMap keeps the fields
        // in the order they were added.
        if(StringUtils.isNotBlank(remoteIp))
            parameters.add("remoteip", remoteIp);

        return validateInternal(parameters);
    }

    private HCaptchaVerificationResponse validateInternal(MultiValueMap<String, Object> parameters){
        // A new factory and template are built for each call, so no connection state carries over
        // from one validation to the next.
        OkHttp3ClientHttpRequestFactory requestFactory = new OkHttp3ClientHttpRequestFactory();
        requestFactory.setConnectTimeout(connectionTimeout);
        requestFactory.setReadTimeout(readTimeout);
        requestFactory.setWriteTimeout(writeTimeout);
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        ResponseEntity<HCaptchaVerificationResponse> responseEntity = restTemplate.postForEntity(verificationUrl, parameters, HCaptchaVerificationResponse.class);
        // Only the body is returned. The status code is not checked here.
        return responseEntity.getBody();
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    public String getVerificationUrl() {
        return verificationUrl;
    }

    /**
     * Points the check at another siteverify endpoint, such as a local service. The default is
     * VERIFICATION_URL.
     */
    public void setVerificationUrl(String verificationUrl) {
        this.verificationUrl = verificationUrl;
    }
}
