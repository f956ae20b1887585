/*
 * Checks the hCaptcha validator against a local stub server that accepts secret "secret-1" and
 * token "good-token". The whole class shares one stub and one server. Each test builds a validator
 * aimed at the server's /siteverify path, calls validate, then reads the response fields and the
 * form the stub last received. getLastForm holds only the latest request, so each form check must
 * come straight after the call it is about.
 */
package com.solmerex.common.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerex.common.integrations.hcaptcha.HCaptchaResponseValidator;
import com.solmerex.common.integrations.hcaptcha.HCaptchaVerificationResponse;
import com.solmerex.common.stubs.HCaptchaStub;
import com.solmerex.common.stubs.StubServer;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestClientException;

class HCaptchaResponseValidatorTest {

	private static final HCaptchaStub STUB = new HCaptchaStub("secret-1", Set.of("good-token"));
	private static StubServer server;

	@BeforeAll
	static void start() {
		// Port 0 is passed to the stub server, and every URL after that comes from getUrl, so no
		// test hard-codes an address.
		server = StubServer.start(0, STUB);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	private static HCaptchaResponseValidator validator(String secret) {
		HCaptchaResponseValidator validator = new HCaptchaResponseValidator(secret, "site-1");
		// Replacing the URL after construction is what sends the validator to the stub; a test may
		// overwrite it again, as the missing-endpoint test does.
		validator.setVerificationUrl(server.getUrl() + "/siteverify");
		return validator;
	}

	@Test
	void acceptedTokenGivesSuccess() {
		HCaptchaVerificationResponse response = validator("secret-1").validate("good-token");
		assertTrue(response.isSuccess());
		assertEquals("localhost", response.getHostname());
		assertNotNull(response.getChallengeTs());
		assertEquals("site-1", STUB.getLastForm().get("siteKey"));
		assertFalse(STUB.getLastForm().containsKey("remoteip"));
	}

	@Test
	void refusalsCarryTheirErrorCode() {
		assertEquals(List.of("invalid-input-secret"), validator("other").validate("good-token").getErrorCodes());
		// A token of a single space counts as missing and yields missing-input-response.
		assertEquals(List.of("missing-input-response"), validator("secret-1").validate(" ").getErrorCodes());
		HCaptchaVerificationResponse unknown = validator("secret-1").validate("bad-token", "10.1.2.3");
		assertFalse(unknown.isSuccess());
		assertEquals(List.of("invalid-input-response"), unknown.getErrorCodes());
		assertEquals("10.1.2.3", STUB.getLastForm().get("remoteip"));
		// A blank remote IP is left out of the form, just as when none is passed.
		validator("secret-1").validate("good-token", " ");
		assertFalse(STUB.getLastForm().containsKey("remoteip"));
	}

	@Test
	void anEndpointThatIsNotThereRaisesRestClientException() {
		HCaptchaResponseValidator validator = validator("secret-1");
		validator.setVerificationUrl(server.getUrl() + "/nowhere");
		assertThrows(RestClientException.class, () -> validator.validate("good-token"));
	}
}
