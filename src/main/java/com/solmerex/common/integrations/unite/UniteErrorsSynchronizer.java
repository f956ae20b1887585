/*
 * Sends error reports to Unite and looks up the status of a single error. synchronize fills in a
 * SHA-256 hex hash of each error's stack trace before posting the batch. getErrorStatus hashes the
 * given stack trace the same way and passes the hash as a URI variable, so a lookup matches the
 * hash an earlier sync sent. Each call builds its own RestTemplate from UniteRequestFactoryBuilder
 * and uses the base class's headers and URI.
 */
package com.solmerex.common.integrations.unite;

import static com.solmerex.common.integrations.unite.constants.APIEndPoints.SYNC_ERRORS;
import static com.solmerex.common.integrations.unite.constants.APIEndPoints.SYNC_RESOLVED_ERRORS;

import com.solmerex.common.integrations.unite.requests.UniteError;
import com.solmerex.common.integrations.unite.requests.UniteErrorStatus;
import com.solmerex.common.integrations.unite.requests.UniteErrorWrapper;
import com.solmerex.common.integrations.unite.utils.UniteRequestFactoryBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.OkHttp3ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class UniteErrorsSynchronizer extends AbstractAuthenticatedUniteConsumer {

    public UniteErrorsSynchronizer(String authorizationToken, String instanceId){
        super(authorizationToken, instanceId);
    }
    
    public HttpStatusCode synchronize(Collection<UniteError> uniteErrors){
        OkHttp3ClientHttpRequestFactory requestFactory = new UniteRequestFactoryBuilder().build();
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        UniteErrorWrapper uniteErrorWrapper = new UniteErrorWrapper();
        // Changes the caller's objects: after this call, each UniteError that had a stack trace
        // but no hash keeps the hash set on it.
        uniteErrors.forEach(this::setStacktraceHash);
        uniteErrorWrapper.setErrors(uniteErrors);
        
        HttpEntity<UniteErrorWrapper> requestEntity = new HttpEntity<>(uniteErrorWrapper, getHeaders());
        ResponseEntity<Void> responseEntity = restTemplate.exchange(
                getURI(SYNC_ERRORS),
                HttpMethod.POST,
                requestEntity,
                Void.class);
        
        // Only the status is returned, because the response is read as Void.
        return responseEntity.getStatusCode();
    }
    
    public UniteErrorStatus getErrorStatus(String stackTrace){
        OkHttp3ClientHttpRequestFactory requestFactory = new UniteRequestFactoryBuilder().build();
        RestTemplate restTemplate = new RestTemplate(requestFactory);

        // Carries headers only. The UniteError type parameter has no body behind it.
        HttpEntity<UniteError> requestEntity = new HttpEntity<>(getHeaders());
        // getURI expands the hash into SYNC_RESOLVED_ERRORS and adds the timestamp and instanceId
        // parameters.
        ResponseEntity<UniteErrorStatus> responseEntity = restTemplate.exchange(
                getURI(SYNC_RESOLVED_ERRORS, getHash(stackTrace)),
                HttpMethod.GET,
                requestEntity,
                UniteErrorStatus.class);
        
        return responseEntity.getBody();
    }

    private void setStacktraceHash(UniteError uniteError) {
        // Skips errors with no stack trace and keeps any hash already set, so a hash supplied by
        // the caller is never replaced.
        if(StringUtils.isBlank(uniteError.getStackTrace()) || !StringUtils.isBlank(uniteError.getStackTraceHash())){
            // No-op
            return;
        }

        uniteError.setStackTraceHash(getHash(uniteError.getStackTrace()));
    }
    
    private String getHash(String stringToHash){
        MessageDigest digest;
        try {
            // Every Java platform must support SHA-256, so the wrapped exception should not occur
            // in practice.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        
        // Hashes the UTF-8 bytes into a 32-byte digest, which becomes 64 hex characters.
        byte[] encodedHash = digest.digest(
                stringToHash.getBytes(StandardCharsets.UTF_8));

        return bytesToHex(encodedHash);
    }
    
    private String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder(2 * hash.length);
        for (byte b : hash) {
            // Masking with 0xff turns the signed byte into a value from 0 to 255. For example,
            // byte -1 becomes 255 and prints "ff".
            String hex = Integer.toHexString(0xff & b);
            // Pads values under 16 to two characters. For example, byte 10 gives "a" and is
            // written as "0a", which keeps every byte at two characters.
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }
}
