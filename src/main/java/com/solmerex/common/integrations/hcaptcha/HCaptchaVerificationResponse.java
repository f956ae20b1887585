/*
 * Maps the siteverify JSON onto fields by the names in JsonProperty, which differ from the Java
 * field names, such as "error-codes".
 */
package com.solmerex.common.integrations.hcaptcha;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The JSON reply of hCaptcha's siteverify. Unknown JSON properties are ignored when read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HCaptchaVerificationResponse {

    /**
     * A primitive, so a reply without "success" reads as false.
     */
    @JsonProperty("success")
    private boolean success;

    @JsonProperty("challenge_ts")
    private String challengeTs;

    @JsonProperty("hostname")
    private String hostname;

    /**
     * Stays null when the reply has no "error-codes".
     */
    @JsonProperty("error-codes")
    private List<String> errorCodes;

    public boolean isSuccess() {
        return success;
    }

    public String getChallengeTs() {
        return challengeTs;
    }

    public String getHostname() {
        return hostname;
    }

    public List<String> getErrorCodes() {
        return errorCodes;
    }
}
