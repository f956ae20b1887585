/*
 * Wraps a remote file service's REST endpoints: creating, migrating, versioning, downloading,
 * in-place editing, deleting and purging file records addressed by a FileIdentifier. The
 * constructor builds one OkHttp client, and both Spring templates share it. The two downloadFile
 * methods use the second template and every other call uses the first. Each request gets new
 * authentication headers that carry a freshly signed JWT, with claims read from the current
 * configuration. Each URI is the configured base URL plus an endpoint template whose fileId
 * variable is filled with uuid/version. Upload failures are wrapped in FileServiceUploadException,
 * and the other calls let RestClientException propagate.
 */
package com.solmerex.common.integrations.fileservice.client;

import static com.solmerex.common.integrations.fileservice.constants.APIEndPoints.CREATE_FILE;
import static com.solmerex.common.integrations.fileservice.constants.APIEndPoints.DELETE_FILE;
import static com.solmerex.common.integrations.fileservice.constants.APIEndPoints.DELETE_FILE_VERSIONS;
import static com.solmerex.common.integrations.fileservice.constants.APIEndPoints.DOWNLOAD_FILE;
import static com.solmerex.common.integrations.fileservice.constants.APIEndPoints.FILE_RECORD_BY_ID;
import static com.solmerex.common.integrations.fileservice.constants.APIEndPoints.IN_PLACE_EDIT;
import static com.solmerex.common.integrations.fileservice.constants.APIEndPoints.IN_PLACE_SECURE_EDIT;
import static com.solmerex.common.integrations.fileservice.constants.APIEndPoints.IN_PLACE_SECURE_VIEW;
import static com.solmerex.common.integrations.fileservice.constants.APIEndPoints.IN_PLACE_SYNC;
import static com.solmerex.common.integrations.fileservice.constants.APIEndPoints.MIGRATE_FILE;
import static com.solmerex.common.integrations.fileservice.constants.APIEndPoints.PURGE_FILE;
import static com.solmerex.common.integrations.fileservice.constants.APIEndPoints.PURGE_FILE_IMMEDIATELY;
import static com.solmerex.common.integrations.fileservice.constants.APIEndPoints.PURGE_FILE_VERSIONS;
import static com.solmerex.common.integrations.fileservice.constants.APIEndPoints.TOKEN_USER_TEST;

import com.solmerex.common.integrations.fileservice.exceptions.FileServiceApplicationException;
import com.solmerex.common.integrations.fileservice.exceptions.FileServiceUploadException;
import com.solmerex.common.integrations.fileservice.response.FileRecordResponse;
import com.solmerex.common.integrations.fileservice.response.FileServiceTestConnectionResponse;
import com.solmerex.common.integrations.fileservice.response.InPlaceEditResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriComponentsBuilder;

public class FileServiceClient
{
	/**
	 * Headers, tokens and URIs read this on every request, so a new configuration set later takes
	 * effect on the next call. The HTTP client settings stay as the constructor fixed them.
	 */
	@NotNull
	private FileServiceClientConfiguration configuration;
	
	private final OkHttpClient okHttpClient;
	private final RestTemplate restTemplate;
	private final StreamRestTemplate streamRestTemplate;
	
	public FileServiceClient(@NotNull FileServiceClientConfiguration configuration)
	{
		this.configuration = configuration;
		
		// A timeout of 0 disables the read, write and call timeouts
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// With read, write and call timeouts disabled, a large upload or download is only limited
		// by the 30-second connect timeout.
		builder.readTimeout(0, TimeUnit.SECONDS);
		builder.writeTimeout(0, TimeUnit.SECONDS);
		builder.callTimeout(0, TimeUnit.SECONDS);

		// Keeps up to 50 idle connections, each for 30 seconds, and both templates share this pool
		// through the one request factory.
		ConnectionPool okHttpConnectionPool = new ConnectionPool(50, 30, TimeUnit.SECONDS);

		builder.connectionPool(okHttpConnectionPool);
		builder.connectTimeout(30, TimeUnit.SECONDS);
		
		// A failed connection is not retried and redirects are not followed, so the caller sees
		// these as errors and not as silent repeats or a different target.
		builder.retryOnConnectionFailure(false);
		builder.followRedirects(false);
		
		okHttpClient = builder.build();
		
		StreamingOkHttp3ClientHttpRequestFactory requestFactory = new StreamingOkHttp3ClientHttpRequestFactory(okHttpClient);
		
		// Both templates are built on the same factory, so they share the same connections and
		// timeouts.
		restTemplate = new RestTemplate(requestFactory);
		streamRestTemplate = new StreamRestTemplate(requestFactory);
	}

	@NotNull
	public FileServiceClientConfiguration getConfiguration()
	{
		return configuration;
	}

	public void setConfiguration(@NotNull FileServiceClientConfiguration configuration)
	{
		this.configuration = configuration;
	}

	public ResponseEntity<FileServiceTestConnectionResponse> getFileServiceConnectionResponse() throws RestClientException
	{
		// GET on the token test endpoint sends only the authentication headers. getURI without
		// variables is used because this endpoint has nothing to expand.
		HttpEntity<?> httpEntity = new HttpEntity<>(getDefaultHeaders());
		return restTemplate.exchange(getURI(TOKEN_USER_TEST), HttpMethod.GET, httpEntity, FileServiceTestConnectionResponse.class);
	}

	public FileRecordResponse createFile(MultipartFile multipartFile, Date purgeDate)
	{
		Map<String, Object> fileRecordValue = new HashMap<>();
		fileRecordValue.put("fileSize", multipartFile.getSize());
		// The purge date goes as epoch milliseconds, or as null when none is given, and the same
		// pattern appears in every upload and update method.
		fileRecordValue.put("purgeDate", (purgeDate == null) ? null : purgeDate.getTime());

		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		// The multipart body has a fileRecord part holding size and purge date, and a file part
		// holding the content.
		body.add("fileRecord", fileRecordValue);
		body.add("file", multipartFile.getResource());
		
		HttpHeaders headers = getDefaultHeaders();
		// Overrides the JSON content type that getDefaultHeaders sets, because this body is
		// multipart.
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);

		HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(body, headers);
		try
		{
			return restTemplate.postForEntity(getURI(CREATE_FILE), httpEntity, FileRecordResponse.class).getBody();
		}
		catch(RestClientException e)
		{
			// Any RestClientException from the upload, including an error status from the service,
			// is rethrown as FileServiceUploadException with the cause kept.
			throw new FileServiceUploadException("File upload failed", e);
		}
	}
	
	public FileRecordResponse createFile(InputStream inputStream, String filename, Long fileSize, Date purgeDate)
	{
		Map<String, Object> fileRecordValue = new HashMap<>();
		fileRecordValue.put("fileSize", fileSize);
		fileRecordValue.put("purgeDate", (purgeDate == null) ? null : purgeDate.getTime());
		
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		body.add("fileRecord", fileRecordValue);
		// The overrides let the multipart writer know the part length without reading the stream
		// and give the part a filename. fileSize must not be null, because contentLength unboxes
		// it. An InputStreamResource can be read only once, so the stream is used up by this
		// request.
		body.add("file", new InputStreamResource(inputStream) {
			@Override
			public long contentLength() { return fileSize; }

			@Override 
			public String getFilename() { return filename; }
		});

		HttpHeaders headers = getDefaultHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		
		HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(body, headers);
		try
		{
			// Returns only the response body, so the caller gets the new file record and not the
			// status or headers.
			return restTemplate.postForEntity(getURI(CREATE_FILE), httpEntity, FileRecordResponse.class).getBody();
		}
		catch(RestClientException e)
		{
			throw new FileServiceUploadException("File is too large to be stored in FileService, or FileService ran into an internal error", e);
		}
	}
	
	// Uploads the stream to the file-migration endpoint instead of the regular create endpoint
	public FileRecordResponse migrateFile(InputStream inputStream, String filename, Long fileSize, Date purgeDate)
	{
		Map<String, Object> fileRecordValue = new HashMap<>();
		fileRecordValue.put("fileSize", fileSize);
		fileRecordValue.put("purgeDate", (purgeDate == null) ? null : purgeDate.getTime());
		
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		body.add("fileRecord", fileRecordValue);
		body.add("file", new InputStreamResource(inputStream) {
			@Override
			public long contentLength() { return fileSize; }
			
			@Override 
			public String getFilename() { return filename; }
		});
		
		HttpHeaders headers = getDefaultHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		
		HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(body, headers);
		try
		{
			// This is the same request as the stream-based createFile except for the MIGRATE_FILE
			// endpoint.
			return restTemplate.postForEntity(getURI(MIGRATE_FILE), httpEntity, FileRecordResponse.class).getBody();
		}
		catch(RestClientException e)
		{
			throw new FileServiceUploadException("File is too large to be stored in FileService, or FileService ran into an internal error", e);
		}
	}

	public FileRecordResponse getFileInfo(FileIdentifier fileIdentifier)
	{
		Map<String, Object> uriVariables = new HashMap<>();
		// The fileId URI variable takes the whole uuid/version text, so both parts end up in the
		// path.
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		HttpEntity<FileRecordResponse> httpEntity = new HttpEntity<>(getDefaultHeaders());
		// The body of the entity is empty, so only headers are sent with this GET.
		return restTemplate.exchange(getURI(FILE_RECORD_BY_ID, uriVariables), HttpMethod.GET, httpEntity, FileRecordResponse.class).getBody();
	}

	public Resource downloadFile(FileIdentifier fileIdentifier) throws RestClientException
	{
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		HttpEntity<Object> httpEntity = new HttpEntity<>(getDefaultHeaders());
		// Only the body is returned, so status and response headers are dropped.
		return streamRestTemplate.exchange(getURI(DOWNLOAD_FILE, uriVariables), HttpMethod.GET, httpEntity, InputStreamResource.class).getBody();
	}

	public ResponseEntity<InputStreamResource> downloadFile(FileIdentifier fileIdentifier, HttpServletRequest request) throws RestClientException
	{
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		// The incoming request's range and conditional headers are forwarded. The whole
		// ResponseEntity comes back, so the caller can pass on the status and headers, such as a
		// partial-content range.
		HttpEntity<Object> httpEntity = new HttpEntity<>(getRelayedHeaders(request));
		return streamRestTemplate.exchange(getURI(DOWNLOAD_FILE, uriVariables), HttpMethod.GET, httpEntity, InputStreamResource.class);
	}

	public FileRecordResponse updateLatestVersion(FileIdentifier fileIdentifier, Date purgeDate, String filename) throws RestClientException
	{
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		Map<String, Object> fileRecordValue = new HashMap<>();
		
		// The filename is split into base name and extension. For example, report.final.pdf gives
		// title report.final and extensionName pdf, and a null filename gives null for both.
		fileRecordValue.put("title", FilenameUtils.getBaseName(filename));
		fileRecordValue.put("extensionName", FilenameUtils.getExtension(filename));
		fileRecordValue.put("purgeDate", (purgeDate == null) ? null : purgeDate.getTime());

		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		// This multipart body has only the fileRecord part and no file, so only metadata is
		// changed.
		body.add("fileRecord", fileRecordValue);
		HttpHeaders headers = getDefaultHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(body, headers);
		// Sends a POST to the same endpoint that getFileInfo reads with GET.
		return restTemplate.exchange(getURI(FILE_RECORD_BY_ID, uriVariables), HttpMethod.POST, httpEntity, FileRecordResponse.class).getBody();
	}

	public FileRecordResponse uploadNewVersion(FileIdentifier fileIdentifier, MultipartFile multipartFile, Date purgeDate) throws RestClientException
	{
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		Map<String, Object> fileRecordValue = new HashMap<>();
		fileRecordValue.put("fileSize", multipartFile.getSize());
		fileRecordValue.put("purgeDate", (purgeDate == null) ? null : purgeDate.getTime());

		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		body.add("fileRecord", fileRecordValue);
		// This carries the same metadata and file parts as createFile, but posts them to the
		// existing file's endpoint.
		body.add("file", multipartFile.getResource());

		HttpHeaders headers = getDefaultHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(body, headers);
		return restTemplate.exchange(getURI(FILE_RECORD_BY_ID, uriVariables), HttpMethod.POST, httpEntity, FileRecordResponse.class).getBody();
	}

	public InPlaceEditResponse requestInPlaceEdit(FileIdentifier fileIdentifier) throws RestClientException
	{
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		// An empty string is sent as the POST body, not as a missing body.
		HttpEntity<?> httpEntity = new HttpEntity<>("", getDefaultHeaders());
		return restTemplate.exchange(getURI(IN_PLACE_EDIT, uriVariables), HttpMethod.POST, httpEntity, InPlaceEditResponse.class).getBody();
	}

	public InPlaceEditResponse requestSecureInPlaceEdit(FileIdentifier fileIdentifier, String adUsername) throws RestClientException
	{
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		// The user name is the whole request body, sent as plain text under the JSON content type
		// from the default headers.
		HttpEntity<String> httpEntity = new HttpEntity<>(adUsername, getDefaultHeaders());

		return restTemplate.exchange(getURI(IN_PLACE_SECURE_EDIT, uriVariables), HttpMethod.POST, httpEntity, InPlaceEditResponse.class).getBody();
	}

	public InPlaceEditResponse requestSecureInPlaceView(FileIdentifier fileIdentifier, String adUsername) throws RestClientException
	{
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		HttpEntity<String> httpEntity = new HttpEntity<>(adUsername, getDefaultHeaders());

		// Secure view uses PUT, while secure edit uses POST with the same body.
		return restTemplate.exchange(getURI(IN_PLACE_SECURE_VIEW, uriVariables), HttpMethod.PUT, httpEntity, InPlaceEditResponse.class).getBody();
	}

	public FileRecordResponse syncInPlaceEditedFile(FileIdentifier fileIdentifier) throws RestClientException
	{
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		HttpEntity<?> httpEntity = new HttpEntity<>(getDefaultHeaders());
		return restTemplate.exchange(getURI(IN_PLACE_SYNC, uriVariables), HttpMethod.GET, httpEntity, FileRecordResponse.class).getBody();
	}

	public void softDelete(FileIdentifier fileIdentifier) throws RestClientException
	{
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		HttpEntity<?> httpEntity = new HttpEntity<>(getDefaultHeaders());
		// The response body is discarded, so the method only tells the caller about failures,
		// through RestClientException. The other delete and purge methods work the same way.
		restTemplate.exchange(getURI(DELETE_FILE, uriVariables), HttpMethod.DELETE, httpEntity, FileRecordResponse.class);
	}

	public void softDeleteAllVersions(FileIdentifier fileIdentifier) throws RestClientException
	{
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		HttpEntity<?> httpEntity = new HttpEntity<>(getDefaultHeaders());
		restTemplate.exchange(getURI(DELETE_FILE_VERSIONS, uriVariables), HttpMethod.DELETE, httpEntity, FileRecordResponse.class);
	}

	public void purge(FileIdentifier fileIdentifier) throws RestClientException
	{
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		HttpEntity<?> httpEntity = new HttpEntity<>(getDefaultHeaders());
		restTemplate.exchange(getURI(PURGE_FILE, uriVariables), HttpMethod.DELETE, httpEntity, FileRecordResponse.class);
	}

	public void purgeImmediately(FileIdentifier fileIdentifier) throws RestClientException
	{
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		HttpEntity<?> httpEntity = new HttpEntity<>(getDefaultHeaders());
		restTemplate.exchange(getURI(PURGE_FILE_IMMEDIATELY, uriVariables), HttpMethod.DELETE, httpEntity, FileRecordResponse.class);
	}

	public void purgeAllVersions(FileIdentifier fileIdentifier) throws RestClientException
	{
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		HttpEntity<?> httpEntity = new HttpEntity<>(getDefaultHeaders());

		// getURIBuilder is used directly so the query parameter can be added before expansion.
		// This yields the fileId path followed by ?purgeImmediately=false.
		restTemplate.exchange(
			getURIBuilder(PURGE_FILE_VERSIONS)
				.queryParam("purgeImmediately", false)
				.buildAndExpand(uriVariables).toUri(),
			HttpMethod.DELETE,
			httpEntity,
			FileRecordResponse.class
		);
	}

	public void purgeAllVersionsImmediately(FileIdentifier fileIdentifier) throws RestClientException
	{
		Map<String, Object> uriVariables = new HashMap<>();
		uriVariables.put("fileId", fileIdentifier.formRequestMappingPart());
		HttpEntity<?> httpEntity = new HttpEntity<>(getDefaultHeaders());

		// Same as purgeAllVersions, but with purgeImmediately=true.
		restTemplate.exchange(
			getURIBuilder(PURGE_FILE_VERSIONS)
				.queryParam("purgeImmediately", true)
				.buildAndExpand(uriVariables).toUri(),
			HttpMethod.DELETE,
			httpEntity,
			FileRecordResponse.class
		);
	}

	/**
	 * Each call signs a new JWT, so every request carries its own issued-at and expiry times. The
	 * JSON content type is a default that multipart callers replace.
	 */
	private HttpHeaders getDefaultHeaders()
	{
		HttpHeaders headers = new HttpHeaders();
		headers.add("FileService-AuthenticationId", configuration.getAccountId());
		headers.add("FileService-AuthenticationToken", generateBearerToken());
		headers.add("X-Requested-With", "FileServiceClientHttpRequest");
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		return headers;
	}

	private HttpHeaders getRelayedHeaders(HttpServletRequest request)
	{
		HttpHeaders headers = new HttpHeaders();
		headers.add("FileService-AuthenticationId", configuration.getAccountId());
		headers.add("FileService-AuthenticationToken", generateBearerToken());
		headers.add("X-Requested-With", "FileServiceClientHttpRequest");

		// Only these five headers are copied, and only when the incoming value is not blank.
		// getHeader gives just the first value of a header that appears more than once.
		List<String> relayedHeaders = Arrays.asList("Range", "If-Match", "If-None-Match", "If-Modified-Since", "If-Unmodified-Since");

		relayedHeaders.forEach(header -> {
			if (StringUtils.isNotBlank(request.getHeader(header)))
				headers.add(header, request.getHeader(header));
		});

		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		return headers;
	}

	/**
	 * The service receives the token with a Bearer prefix in its custom token header.
	 */
	private String generateBearerToken() { return "Bearer " + generateJwt(); }

	private String generateJwt()
	{
		Date currentDate = new Date();
		
		// The application name goes in both the issuer and a claim. Expiry is the issue time plus
		// the configured minutes, so a token issued at 10:00 with 5 minutes expires at 10:05.
		com.auth0.jwt.JWTCreator.Builder builder = com.auth0.jwt.JWT.create()
				.withIssuer(configuration.getApplicationName())
				.withSubject("FS connection")
				.withClaim("instanceId", configuration.getInstanceId())
				.withClaim("applicationName", configuration.getApplicationName())
				.withClaim("dbName", configuration.getDatabaseName())
				.withIssuedAt(currentDate)
				.withExpiresAt(DateUtils.addMinutes(currentDate, configuration.getMinutesBeforeTimeout()));
		
		try
		{
			// Signs the token with HMAC-SHA512, using the key bytes that getSecretKey derives.
			return builder.sign(com.auth0.jwt.algorithms.Algorithm.HMAC512(getSecretKey()));
		}
		catch(com.auth0.jwt.exceptions.JWTCreationException e)
		{
			// A signing failure becomes an unchecked FileServiceApplicationException, so callers
			// of the request methods see it instead of a RestClientException.
			throw new FileServiceApplicationException("The generateToken in solmerex-common failed to generate a JWT", e);
		}
	}

	private byte[] getSecretKey()
	{
		try
		{
			// The spec holds only the password, with no salt or iteration count, so the key
			// depends only on the configured secret. A null secret fails with NullPointerException
			// before the factory is reached.
			javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance("PBEWithHmacSHA512AndAES_128");
			java.security.spec.KeySpec spec = new javax.crypto.spec.PBEKeySpec(configuration.getSecretKey().toCharArray());
			javax.crypto.SecretKey key = factory.generateSecret(spec);
			return key.getEncoded();
		}
		catch(java.security.NoSuchAlgorithmException | java.security.spec.InvalidKeySpecException e)
		{
			// Thrown when the runtime lacks this algorithm or the factory rejects the secret.
			throw new FileServiceApplicationException("The generateToken in solmerex-common is configured improperly", e);
		}
	}
	
	public void closeHttpClientQuietly()
	{
		// Release the client's threads, pooled connections and cache
		okHttpClient.dispatcher().executorService().shutdown();
		// Idle pooled connections are closed at once instead of waiting out their 30-second
		// keep-alive.
		okHttpClient.connectionPool().evictAll();
		try
		{
			// A cache is closed only when the client has one.
			Cache cache = okHttpClient.cache();
			if (cache != null)
				cache.close();
		}
		catch(IOException e) { /* Closing is best effort; failures are ignored */ }
	}
	private UriComponentsBuilder getURIBuilder(String endPoint)
	{
		// The base URL and the endpoint are joined with a single slash, so a base URL that already
		// ends in a slash gives a double slash. fromHttpUrl rejects a URL that is not http or
		// https with IllegalArgumentException.
		return UriComponentsBuilder.fromHttpUrl(configuration.getFileServiceUrl() + "/" + endPoint);
	}

	private URI getURI(String endPoint, Map<String, Object> uriVariables)
	{
		UriComponentsBuilder uriBuilder = getURIBuilder(endPoint);
		// Fills template variables such as fileId from the map before converting to a URI.
		return uriBuilder.buildAndExpand(uriVariables).toUri();
	}

	private URI getURI(String endPoint)
	{
		UriComponentsBuilder uriBuilder = getURIBuilder(endPoint);
		// Builds without expanding anything, so this is only for endpoints that have no template
		// variables.
		return uriBuilder.build().toUri();
	}
}
