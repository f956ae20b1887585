package com.solmerex.common.stubs;

import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for hCaptcha's siteverify endpoint. It reads the form POST (secret, siteKey, response,
 * remoteip) and accepts a response token only when the secret and the token are among those it was
 * started with; otherwise it answers success false with error-codes. It keeps the last form it got.
 * <p>
 * Start by hand: {@code HCaptchaStub <port> <secret> <token> [token ...]}; the endpoint is
 * {@code /siteverify}.
 */
@RestController
public class HCaptchaStub {

	private final String secret;
	private final Set<String> tokens;
	private volatile Map<String, String> lastForm;

	public HCaptchaStub(String secret, Set<String> tokens) {
		this.secret = secret;
		this.tokens = tokens;
	}

	public Map<String, String> getLastForm() {
		return lastForm;
	}

	@PostMapping(path = "/siteverify", produces = MediaType.APPLICATION_JSON_VALUE)
	public Map<String, Object> siteverify(@RequestParam Map<String, String> form) {
		lastForm = form;
		Map<String, Object> reply = new LinkedHashMap<>();
		String error = null;
		if (form.get("secret") == null || form.get("secret").isBlank()) {
			error = "missing-input-secret";
		} else if (!secret.equals(form.get("secret"))) {
			error = "invalid-input-secret";
		} else if (form.get("response") == null || form.get("response").isBlank()) {
			error = "missing-input-response";
		} else if (!tokens.contains(form.get("response"))) {
			error = "invalid-input-response";
		}
		reply.put("success", error == null);
		if (error == null) {
			reply.put("challenge_ts", Instant.now().toString());
			reply.put("hostname", "localhost");
		} else {
			reply.put("error-codes", List.of(error));
		}
		return reply;
	}

	public static void main(String[] args) {
		Set<String> tokens = Set.of(Arrays.copyOfRange(args, 2, args.length));
		StubServer.start(Integer.parseInt(args[0]), new HCaptchaStub(args[1], tokens)).await();
	}
}
