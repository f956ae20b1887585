/*
 * Jackson binding for a license verification reply: when reading, unknown JSON properties are
 * ignored, and when writing, null fields are left out. The field-level @JsonProperty names fix the
 * JSON keys, while the accessors give Java callers getters and setters, some spelled differently
 * from the keys.
 */
package com.solmerex.common.integrations.unite.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * NON_NULL skips only null values, so the primitive isDemo is always written, as false if it was
 * never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class UniteLicenseVerificationResponse {

	@JsonProperty("invoiceDueAt")
	private Date invoiceDueAt;

	/**
	 * Primitive boolean: when the isDemo key is absent, the value stays false, unlike
	 * isLatestVersion, which stays null.
	 */
	@JsonProperty("isDemo")
    private boolean isDemo;

	@JsonProperty("gisToken")
	private String gisToken;

	@JsonProperty("gisTokenId")
	private String gisTokenId;

	@JsonProperty("twilioToken")
	private String twilioToken;

	@JsonProperty("twilioSid")
	private String twilioSid;

	@JsonProperty("twilioPhoneNumber")
	private String twilioPhoneNumber;

	/**
	 * The JSON key keeps its lowercase h, while the Java accessors below spell it Hcaptcha.
	 */
	@JsonProperty("hCaptchaSiteKey")
	private String hCaptchaSiteKey;

	@JsonProperty("hCaptchaSecretKey")
	private String hCaptchaSecretKey;

	@JsonProperty("status")
	private String status;

	/**
	 * Boxed Boolean, so a missing key leaves null; getLatestVersion returns that null, and
	 * unboxing it in a condition throws NullPointerException.
	 */
	@JsonProperty("isLatestVersion")
	private Boolean isLatestVersion;

	/**
	 * Each element of the modules array is read into a HashMap of string keys to untyped values;
	 * because the set compares maps by content, two identical module objects collapse into one
	 * entry.
	 */
	@JsonProperty("modules")
	private Set<HashMap<String, Object>> modules;

	/**
	 * The same annotation sits on the field, the getter and the setter, so all three bind to the
	 * one invoiceDueAt key.
	 */
	@JsonProperty("invoiceDueAt")
	public Date getInvoiceDueAt() {
		return invoiceDueAt;
	}

	@JsonProperty("invoiceDueAt")
	public void setInvoiceDueAt(Date invoiceDueAt) {
		this.invoiceDueAt = invoiceDueAt;
	}

	public boolean isDemo() {
		return isDemo;
	}

	public void setDemo(boolean demo) {
		isDemo = demo;
	}

	public String getGisToken() {
		return gisToken;
	}

	public void setGisToken(String gisToken) {
		this.gisToken = gisToken;
	}

	public String getGisTokenId() {
		return gisTokenId;
	}

	public void setGisTokenId(String gisTokenId) {
		this.gisTokenId = gisTokenId;
	}

	public String getTwilioToken() {
		return twilioToken;
	}

	public void setTwilioToken(String twilioToken) {
		this.twilioToken = twilioToken;
	}

	public String getTwilioSid() {
		return twilioSid;
	}

	public void setTwilioSid(String twilioSid) {
		this.twilioSid = twilioSid;
	}

	public String getTwilioPhoneNumber() {
		return twilioPhoneNumber;
	}

	public void setTwilioPhoneNumber(String twilioPhoneNumber) {
		this.twilioPhoneNumber = twilioPhoneNumber;
	}

	public String getHcaptchaSiteKey() {
		return hCaptchaSiteKey;
	}

	public void setHcaptchaSiteKey(String hCaptchaSiteKey) {
		this.hCaptchaSiteKey = hCaptchaSiteKey;
	}

	public Set<HashMap<String, Object>> getModules() {
		return modules;
	}

	public void setModules(Set<HashMap<String, Object>> modules) {
		this.modules = modules;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getHcaptchaSecretKey() {
		return hCaptchaSecretKey;
	}

	public void setHcaptchaSecretKey(String hCaptchaSecretKey) {
		this.hCaptchaSecretKey = hCaptchaSecretKey;
	}
	
    public Boolean getLatestVersion() {
    	return isLatestVersion;
    }
    
    public void setLatestVersion(Boolean latestVersion) {
    	isLatestVersion = latestVersion;
    }

}
