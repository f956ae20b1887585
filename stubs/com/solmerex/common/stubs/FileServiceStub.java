/*
 * Serves an in-memory file store on Spring MVC routes under /api, with a list of versions for each
 * uuid. The @ModelAttribute method authenticate runs before each handler of this controller and
 * keeps the verified token in lastToken. Handlers call find before they change anything: it checks
 * read access and that the version exists. Write handlers also call requireWrite, which answers
 * 403 when write access is off. store numbers versions from highestVersions, so for a file with
 * versions 1 and 2, a purge-immediately of version 2 followed by an update on version 1 with a
 * file stores version 3, not 2. main passes through StubServer, and with fewer than six arguments
 * it allows reading and writing and sets no size limit.
 */
package com.solmerex.common.stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * Working replacement for the file service that FileServiceClient calls, written from the client's
 * calls. It keeps files in memory under a uuid and a version, and checks every request: the
 * account id header, and the bearer JWT, which must verify with HMAC512 under the key derived from
 * the shared secret key and carry the client's claims (401 otherwise). Uploads need write access and
 * must fit the file size limit (413 otherwise). Downloads send an ETag and honour a single byte
 * Range (206) and If-None-Match (304).
 * <p>
 * Start by hand: {@code FileServiceStub <port> <accountId> <secretKey> [canRead canWrite fileSizeLimit]}.
 */
@RestController
@RequestMapping("/api")
public class FileServiceStub {

	/** One stored version of a file. */
	static class StoredVersion {
		int version;
		String title;
		String extensionName;
		byte[] content;
		Long purgeDate;
		boolean deleted;
	}

	private final String accountId;
	private final Algorithm algorithm;
	private final boolean canRead;
	private final boolean canWrite;
	private final Long fileSizeLimit;
	private final Map<String, List<StoredVersion>> files = new ConcurrentHashMap<>();
	/** The highest version each file has held, so a purged number is not given out again. */
	private final Map<String, Integer> highestVersions = new ConcurrentHashMap<>();
	private volatile DecodedJWT lastToken;

	public FileServiceStub(int accountId, String secretKey, boolean canRead, boolean canWrite, Long fileSizeLimit) {
		this.accountId = Integer.toString(accountId);
		this.algorithm = Algorithm.HMAC512(signingKey(secretKey));
		this.canRead = canRead;
		this.canWrite = canWrite;
		this.fileSizeLimit = fileSizeLimit;
	}

	/**
	 * The key both sides derive from the shared secret key.
	 */
	private static byte[] signingKey(String secretKey) {
		try {
			return SecretKeyFactory.getInstance("PBEWithHmacSHA512AndAES_128")
					.generateSecret(new PBEKeySpec(secretKey.toCharArray())).getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The claims of the last request that passed the check.
	 */
	public DecodedJWT getLastToken() {
		return lastToken;
	}

	@ModelAttribute
	void authenticate(HttpServletRequest request) {
		String token = request.getHeader("FileService-AuthenticationToken");
		if (!accountId.equals(request.getHeader("FileService-AuthenticationId")) || token == null || !token.startsWith("Bearer ")) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
		}
		try {
			DecodedJWT jwt = JWT.decode(token.substring("Bearer ".length()));
			lastToken = JWT.require(algorithm)
					.withSubject("FS connection")
					.withIssuer(jwt.getClaim("applicationName").asString())
					.withClaimPresence("instanceId")
					.withClaimPresence("dbName")
					.build()
					.verify(jwt);
		} catch (JWTVerificationException e) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
		}
	}

	private void requireWrite() {
		if (!canWrite) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN);
		}
	}

	private List<StoredVersion> versions(String uuid) {
		List<StoredVersion> versions = files.get(uuid);
		if (versions == null || versions.isEmpty()) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND);
		}
		return versions;
	}

	private StoredVersion find(String uuid, int version) {
		if (!canRead) {
			throw new ResponseStatusException(HttpStatus.FORBIDDEN);
		}
		return versions(uuid).stream().filter(v -> v.version == version).findFirst()
				.orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND));
	}

	private static Map<String, Object> record(String uuid, StoredVersion stored) {
		Map<String, Object> record = new LinkedHashMap<>();
		record.put("uuid", uuid);
		record.put("version", stored.version);
		record.put("title", stored.title);
		record.put("extensionName", stored.extensionName);
		record.put("fileSize", (long) stored.content.length);
		record.put("purgeDate", stored.purgeDate);
		record.put("deleted", stored.deleted);
		return record;
	}

	/**
	 * The purge date the client sends as epoch milliseconds, or null.
	 */
	private static Long purgeDate(Map<String, Object> fileRecord) {
		Object purgeDate = fileRecord.get("purgeDate");
		return purgeDate == null ? null : ((Number) purgeDate).longValue();
	}

	private StoredVersion store(String uuid, Map<String, Object> fileRecord, MultipartFile file) throws IOException {
		requireWrite();
		if (fileSizeLimit != null && file.getSize() > fileSizeLimit) {
			throw new ResponseStatusException(HttpStatus.PAYLOAD_TOO_LARGE);
		}
		List<StoredVersion> versions = files.computeIfAbsent(uuid, key -> new ArrayList<>());
		StoredVersion stored = new StoredVersion();
		stored.version = highestVersions.merge(uuid, 1, Integer::sum);
		stored.content = file.getBytes();
		stored.title = StringUtils.stripFilenameExtension(file.getOriginalFilename());
		stored.extensionName = StringUtils.getFilenameExtension(file.getOriginalFilename());
		stored.purgeDate = purgeDate(fileRecord);
		versions.add(stored);
		return stored;
	}

	@GetMapping("/token-user-test")
	public Map<String, Object> tokenUserTest() {
		Map<String, Object> test = new LinkedHashMap<>();
		test.put("canRead", canRead);
		test.put("canWrite", canWrite);
		test.put("fileSizeLimit", fileSizeLimit);
		test.put("maxMaintainableVersions", 10);
		return test;
	}

	@PostMapping({"/file/create", "/file-migration"})
	public Map<String, Object> create(@RequestPart("fileRecord") Map<String, Object> fileRecord,
			@RequestPart("file") MultipartFile file) throws IOException {
		String uuid = UUID.randomUUID().toString();
		return record(uuid, store(uuid, fileRecord, file));
	}

	@GetMapping("/file/{uuid}/{version}")
	public Map<String, Object> info(@PathVariable("uuid") String uuid, @PathVariable("version") int version) {
		return record(uuid, find(uuid, version));
	}

	/**
	 * With a file part this stores a new version; without one it updates the latest version's title,
	 * extension and purge date.
	 */
	@PostMapping("/file/{uuid}/{version}")
	public Map<String, Object> update(@PathVariable("uuid") String uuid, @PathVariable("version") int version,
			@RequestPart("fileRecord") Map<String, Object> fileRecord,
			@RequestPart(name = "file", required = false) MultipartFile file) throws IOException {
		find(uuid, version);
		if (file != null) {
			return record(uuid, store(uuid, fileRecord, file));
		}
		requireWrite();
		List<StoredVersion> versions = versions(uuid);
		StoredVersion latest = versions.get(versions.size() - 1);
		latest.title = (String) fileRecord.get("title");
		latest.extensionName = (String) fileRecord.get("extensionName");
		latest.purgeDate = purgeDate(fileRecord);
		return record(uuid, latest);
	}

	@GetMapping("/file/{uuid}/{version}/download")
	public ResponseEntity<Resource> download(@PathVariable("uuid") String uuid, @PathVariable("version") int version,
			WebRequest request) {
		StoredVersion stored = find(uuid, version);
		if (stored.deleted) {
			throw new ResponseStatusException(HttpStatus.GONE);
		}
		String etag = "\"" + uuid + "-" + version + "\"";
		if (request.checkNotModified(etag)) {
			return null;
		}
		return ResponseEntity.ok().eTag(etag).contentType(MediaType.APPLICATION_OCTET_STREAM)
				.body(new ByteArrayResource(stored.content));
	}

	@DeleteMapping("/file/{uuid}/{version}/delete")
	public Map<String, Object> softDelete(@PathVariable("uuid") String uuid, @PathVariable("version") int version) {
		requireWrite();
		StoredVersion stored = find(uuid, version);
		stored.deleted = true;
		return record(uuid, stored);
	}

	@DeleteMapping("/file/{uuid}/{version}/delete-all-versions")
	public void softDeleteAllVersions(@PathVariable("uuid") String uuid, @PathVariable("version") int version) {
		requireWrite();
		find(uuid, version);
		versions(uuid).forEach(stored -> stored.deleted = true);
	}

	@DeleteMapping({"/file/{uuid}/{version}/purge", "/file/{uuid}/{version}/purge-immediately"})
	public void purge(@PathVariable("uuid") String uuid, @PathVariable("version") int version, HttpServletRequest request) {
		requireWrite();
		StoredVersion stored = find(uuid, version);
		if (request.getRequestURI().endsWith("-immediately")) {
			versions(uuid).remove(stored);
		} else {
			stored.purgeDate = System.currentTimeMillis();
		}
	}

	@DeleteMapping("/file/{uuid}/{version}/purge-all-versions")
	public void purgeAllVersions(@PathVariable("uuid") String uuid, @PathVariable("version") int version,
			@RequestParam("purgeImmediately") boolean purgeImmediately) {
		requireWrite();
		find(uuid, version);
		if (purgeImmediately) {
			files.remove(uuid);
		} else {
			long now = System.currentTimeMillis();
			versions(uuid).forEach(stored -> stored.purgeDate = now);
		}
	}

	private Map<String, String> editUrl(HttpServletRequest request, String mode, String uuid, int version, String user) {
		find(uuid, version);
		String base = request.getRequestURL().toString().replaceFirst("/api/.*$", "");
		return Map.of("url", base + "/office/" + mode + "/" + uuid + "/" + version + (user == null ? "" : "?user=" + user));
	}

	@PostMapping("/in-place-edit/{uuid}/{version}/edit")
	public Map<String, String> edit(@PathVariable("uuid") String uuid, @PathVariable("version") int version, HttpServletRequest request) {
		requireWrite();
		return editUrl(request, "edit", uuid, version, null);
	}

	@PostMapping("/in-place-edit/{uuid}/{version}/secure-edit")
	public Map<String, String> secureEdit(@PathVariable("uuid") String uuid, @PathVariable("version") int version,
			@RequestBody String user, HttpServletRequest request) {
		requireWrite();
		return editUrl(request, "secure-edit", uuid, version, user);
	}

	@PutMapping("/in-place-edit/{uuid}/{version}/secure-view")
	public Map<String, String> secureView(@PathVariable("uuid") String uuid, @PathVariable("version") int version,
			@RequestBody String user, HttpServletRequest request) {
		return editUrl(request, "secure-view", uuid, version, user);
	}

	@GetMapping("/in-place-edit/{uuid}/{version}/sync")
	public Map<String, Object> sync(@PathVariable("uuid") String uuid, @PathVariable("version") int version) {
		return record(uuid, find(uuid, version));
	}

	public static void main(String[] args) {
		boolean custom = args.length > 5;
		StubServer.start(Integer.parseInt(args[0]), new FileServiceStub(Integer.parseInt(args[1]), args[2],
				!custom || Boolean.parseBoolean(args[3]), !custom || Boolean.parseBoolean(args[4]),
				custom ? Long.valueOf(args[5]) : null)).await();
	}
}
