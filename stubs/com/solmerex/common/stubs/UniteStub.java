/*
 * Keeps what the synchronizer endpoints receive in received, by endpoint, while release notes,
 * links and files are filled only through the public add and set methods. syncErrors creates an
 * empty status for each stackTraceHash it has not seen. resolveError fills that status, so it
 * needs a hash that was already sent, and errorStatus answers 404 for a hash until it is sent.
 * authenticate runs before each handler but checks only paths under /api/products/v4/, so ping
 * needs no token. Link queries go through filter, which compares each parameter other than
 * timestamp and instanceId with the link's field as text. generateUrlLink always names port 8085,
 * whatever port the server runs on.
 */
package com.solmerex.common.stubs;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Plain stand-in for the vendor service the Unite* classes call in development mode
 * (http://localhost:8085/). It answers the ping, refuses every licence, stores and records what the
 * synchronizers send, answers an error's status by stack-trace hash, and serves the release notes,
 * links and files it holds. Every call under api/products checks the Authorization header against
 * the token it was started with and needs the timestamp and instanceId query parameters (401
 * otherwise).
 * <p>
 * Start by hand: {@code UniteStub [port] [authorizationToken]} (defaults 8085 and "unite-token").
 */
@RestController
@RequestMapping("/api")
public class UniteStub {

	public static final int PORT = 8085;

	private static final String PRODUCTS = "/products/v4/";

	private final String authorizationToken;
	private final Map<String, List<Object>> received = new ConcurrentHashMap<>();
	private final Map<String, Map<String, Object>> errorStatuses = new ConcurrentHashMap<>();
	private final List<Map<String, Object>> releaseNotes = new ArrayList<>();
	private final List<Map<String, Object>> urlLinks = new ArrayList<>();
	private final List<Map<String, Object>> fileLinks = new ArrayList<>();
	private final Map<String, String> fileNames = new ConcurrentHashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private byte[] fullReleaseNotes = "Release notes".getBytes(StandardCharsets.UTF_8);

	public UniteStub(String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}

	/**
	 * What the synchronizers sent, by endpoint name (sync-errors, sync-metadata, ...), in order.
	 */
	public List<Object> getReceived(String endpoint) {
		return received.getOrDefault(endpoint, List.of());
	}

	public void addReleaseNote(String version, boolean current, String notes) {
		releaseNotes.add(Map.of("version", version, "current", current, "notes", notes));
	}

	public void setFullReleaseNotes(byte[] fullReleaseNotes) {
		this.fullReleaseNotes = fullReleaseNotes;
	}

	public void addUrlLink(UUID id, UUID applicationId, String url) {
		urlLinks.add(Map.of("id", id.toString(), "applicationId", applicationId.toString(), "url", url));
	}

	/**
	 * A null file name serves the file without a Content-Disposition file name.
	 */
	public void addFile(UUID id, UUID applicationId, String fileName, byte[] content) {
		fileLinks.add(Map.of("id", id.toString(), "applicationId", applicationId.toString()));
		files.put(id.toString(), content);
		if (fileName != null) {
			fileNames.put(id.toString(), fileName);
		}
	}

	/**
	 * Marks a stored error resolved in the given version.
	 */
	public void resolveError(String stackTraceHash, String version) {
		errorStatuses.get(stackTraceHash).put("resolvedApplicationVersion", version);
		errorStatuses.get(stackTraceHash).put("resolvedAt", System.currentTimeMillis());
	}

	@ModelAttribute
	void authenticate(HttpServletRequest request) {
		if (request.getRequestURI().startsWith("/api" + PRODUCTS)
				&& (!authorizationToken.equals(request.getHeader(HttpHeaders.AUTHORIZATION))
				|| request.getParameter("timestamp") == null || request.getParameter("instanceId") == null)) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
		}
	}

	private void record(String endpoint, Object body) {
		received.computeIfAbsent(endpoint, key -> new ArrayList<>()).add(body);
	}

	@GetMapping(path = "/ping", produces = MediaType.TEXT_PLAIN_VALUE)
	public String ping() {
		return "pong";
	}

	@GetMapping(PRODUCTS + "license")
	public Map<String, Object> license() {
		Map<String, Object> refusal = new LinkedHashMap<>();
		refusal.put("status", "REFUSED");
		refusal.put("isDemo", false);
		refusal.put("modules", List.of());
		return refusal;
	}

	@PostMapping(PRODUCTS + "sync-errors")
	@SuppressWarnings("unchecked")
	public void syncErrors(@RequestBody Map<String, List<Map<String, Object>>> wrapper) {
		record("sync-errors", wrapper);
		for (Map<String, Object> error : wrapper.get("errors")) {
			Object hash = error.get("stackTraceHash");
			if (hash != null) {
				errorStatuses.putIfAbsent(hash.toString(), new ConcurrentHashMap<>());
			}
		}
	}

	@GetMapping(PRODUCTS + "error/{hash}")
	public Map<String, Object> errorStatus(@PathVariable("hash") String hash) {
		Map<String, Object> status = errorStatuses.get(hash);
		if (status == null) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND);
		}
		return status;
	}

	@PostMapping(PRODUCTS + "{endpoint:sync-integrations|sync-metrics|sync-user-devices}")
	public void sync(@PathVariable("endpoint") String endpoint, @RequestBody Map<String, Object> wrapper) {
		record(endpoint, wrapper);
	}

	@PutMapping(PRODUCTS + "sync-metadata")
	public void syncMetadata(@RequestBody Map<String, Object> metadata) {
		record("sync-metadata", metadata);
	}

	@GetMapping(PRODUCTS + "application-version/release-notes")
	public List<Map<String, Object>> releaseNotes(@RequestParam("showCurrentVersionOnly") boolean currentOnly) {
		return releaseNotes.stream().filter(note -> !currentOnly || Boolean.TRUE.equals(note.get("current")))
				.collect(Collectors.toList());
	}

	@GetMapping(PRODUCTS + "application-version/download-full-release-notes")
	public ResponseEntity<byte[]> fullReleaseNotes() {
		return ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).body(fullReleaseNotes);
	}

	/**
	 * Keeps the links whose fields equal every query parameter given, besides timestamp and
	 * instanceId.
	 */
	private static List<Map<String, Object>> filter(List<Map<String, Object>> links, Map<String, String> params) {
		return links.stream().filter(link -> params.entrySet().stream()
				.filter(param -> !param.getKey().equals("timestamp") && !param.getKey().equals("instanceId"))
				.allMatch(param -> param.getValue().equals(String.valueOf(link.get(param.getKey())))))
				.collect(Collectors.toList());
	}

	@GetMapping(PRODUCTS + "application-url-link")
	public List<Map<String, Object>> urlLinks(@RequestParam Map<String, String> params) {
		return filter(urlLinks, params);
	}

	@PostMapping(PRODUCTS + "application-url-link/{id}/generate")
	public String generateUrlLink(@PathVariable("id") UUID id) {
		return "http://localhost:" + PORT + "/links/" + id;
	}

	@GetMapping(PRODUCTS + "application-file-link")
	public List<Map<String, Object>> fileLinks(@RequestParam Map<String, String> params) {
		return filter(fileLinks, params);
	}

	@GetMapping(PRODUCTS + "application-file-link/{id}/download")
	public ResponseEntity<byte[]> download(@PathVariable("id") String id) {
		byte[] content = files.get(id);
		if (content == null) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND);
		}
		ResponseEntity.BodyBuilder response = ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM);
		if (fileNames.containsKey(id)) {
			response.header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(fileNames.get(id)).build().toString());
		}
		return response.body(content);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		StubServer.start(port, new UniteStub(args.length > 1 ? args[1] : "unite-token")).await();
	}
}
