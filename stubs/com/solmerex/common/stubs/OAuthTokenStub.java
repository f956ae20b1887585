package com.solmerex.common.stubs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the OAuth sign-in service that MailSenderFactory asks for a token. It answers the
 * client-credentials POST to {tenant}/oauth2/v2.0/token: JSON with an access_token for the one
 * client it was started with, and JSON with an error and no token for anything else.
 * <p>
 * Start by hand: {@code OAuthTokenStub <port> <tenant> <clientId> <clientSecret> <accessToken>}.
 */
@RestController
public class OAuthTokenStub {

	private final String tenantId;
	private final String clientId;
	private final String clientSecret;
	private final String accessToken;

	public OAuthTokenStub(String tenantId, String clientId, String clientSecret, String accessToken) {
		this.tenantId = tenantId;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.accessToken = accessToken;
	}

	@PostMapping(path = "/{tenant}/oauth2/v2.0/token", produces = MediaType.APPLICATION_JSON_VALUE)
	public ResponseEntity<Map<String, String>> token(@PathVariable("tenant") String tenant,
			@RequestParam Map<String, String> form) {
		Map<String, String> body = new LinkedHashMap<>();
		if (!"client_credentials".equals(form.get("grant_type"))) {
			body.put("error", "unsupported_grant_type");
			return ResponseEntity.badRequest().body(body);
		}
		if (!tenantId.equals(tenant) || !clientId.equals(form.get("client_id"))
				|| !clientSecret.equals(form.get("client_secret")) || form.get("scope") == null) {
			body.put("error", "invalid_client");
			body.put("error_description", "The client or its secret is not known.");
			return ResponseEntity.status(401).body(body);
		}
		body.put("token_type", "Bearer");
		body.put("expires_in", "3600");
		body.put("access_token", accessToken);
		return ResponseEntity.ok(body);
	}

	public static void main(String[] args) {
		StubServer.start(Integer.parseInt(args[0]), new OAuthTokenStub(args[1], args[2], args[3], args[4])).await();
	}
}
