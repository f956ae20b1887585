/*
 * Runs FileServiceClient and FileServiceAdaptor against two in-process stub servers, both for
 * account 42 with a 64-byte limit, one of them read-only. One client, built in start, is shared by
 * the upload, download, version, edit and delete tests. The diagnostic and client-rebuild tests
 * instead reset the static adaptor through initAdaptor. The main stub records the last token it
 * received, so claims such as instanceId and dbName can be checked after a call.
 */
package com.solmerex.common.integrations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerex.common.integrations.fileservice.client.Application;
import com.solmerex.common.integrations.fileservice.client.FileIdentifier;
import com.solmerex.common.integrations.fileservice.client.FileServiceClient;
import com.solmerex.common.integrations.fileservice.client.FileServiceClientConfiguration;
import com.solmerex.common.integrations.fileservice.exceptions.FileServiceResponseConstructionException;
import com.solmerex.common.integrations.fileservice.exceptions.FileServiceUploadException;
import com.solmerex.common.integrations.fileservice.response.FileRecordResponse;
import com.solmerex.common.integrations.fileservice.service.FileServiceAdaptor;
import com.solmerex.common.integrations.fileservice.service.FileServiceSystemDiagnosticService;
import com.solmerex.common.stubs.FileServiceStub;
import com.solmerex.common.stubs.StubServer;
import com.solmerex.common.systemdiagnostic.SystemDiagnostic;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import okhttp3.OkHttpClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.client.RestClientException;

class FileServiceClientTest {

	private static final String SECRET = "shared-secret";
	/**
	 * Kept in a field, unlike the read-only stub, so that tests can read the last token it
	 * received.
	 */
	private static final FileServiceStub STUB = new FileServiceStub(42, SECRET, true, true, 64L);
	private static StubServer server;
	private static StubServer readOnlyServer;
	private static FileServiceClient client;

	@BeforeAll
	static void start() {
		server = StubServer.start(0, STUB);
		readOnlyServer = StubServer.start(0, new FileServiceStub(42, SECRET, true, false, 64L));
		// The account id and secret match those given to both stubs. The URL here ends with a
		// slash, while initAdaptor passes it without one.
		client = new FileServiceClient(new FileServiceClientConfiguration.Builder()
				.fileServiceUrl(server.getUrl() + "/")
				.accountId(42)
				.secretKey(SECRET)
				.instanceId("instance-1")
				.application(Application.MAKENOTE)
				.databaseName("files")
				.minutesBeforeTimeout(5)
				.build());
	}

	@AfterAll
	static void stop() {
		// The shared client's HTTP resources are released before the servers it talks to are
		// closed.
		client.closeHttpClientQuietly();
		server.close();
		readOnlyServer.close();
	}

	/**
	 * Replaces the adaptor's static settings, so each test that uses the adaptor calls this itself
	 * instead of relying on test order. The connection string's databaseName, files, is what the
	 * stub later sees as the dbName claim.
	 */
	private static void initAdaptor(String url, String secret) {
		FileServiceAdaptor.init(url, secret, 42, "instance-1", "Server=db;databaseName=files;User=app", Application.MAKENOTE);
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Uploads through the shared client with a null second argument. The original filename gives
	 * the title and the extension, so notes.txt yields notes and txt.
	 */
	private static FileRecordResponse upload(String name, String content) {
		return client.createFile(new MockMultipartFile("file", name, "text/plain", bytes(content)), null);
	}

	/**
	 * Builds the identifier of the exact version that a record describes.
	 */
	private static FileIdentifier id(FileRecordResponse record) {
		return new FileIdentifier(record.getUuid(), record.getVersion());
	}

	@Test
	void diagnosticPassesWithReadAndWriteAccessAndReportsTheLimit() {
		initAdaptor(server.getUrl(), SECRET);
		SystemDiagnostic diagnostic = FileServiceSystemDiagnosticService.testFileServiceAccess();
		assertTrue(diagnostic.isTestPassed());
		assertEquals(SystemDiagnostic.Severity.CRITICAL, diagnostic.getSeverity());
		assertEquals("Application has read and write access to FileService with file size limits", diagnostic.getMessage());
		// Once access passes, the adaptor reports the stub's 64-byte limit.
		assertEquals(64L, FileServiceAdaptor.getFileSizeLimit());
		assertEquals("files", STUB.getLastToken().getClaim("dbName").asString());
		// Application.MAKENOTE appears in the token as the issuer MakeNote.
		assertEquals("MakeNote", STUB.getLastToken().getIssuer());
		assertEquals("instance-1", STUB.getLastToken().getClaim("instanceId").asString());
	}

	@Test
	void diagnosticFailsForAWrongSecretAReadOnlyAccountAndAnUnreachableService() {
		initAdaptor(server.getUrl(), "not-the-secret");
		SystemDiagnostic wrongSecret = FileServiceSystemDiagnosticService.testFileServiceAccess();
		assertFalse(wrongSecret.isTestPassed());
		assertEquals("FileService connection error", wrongSecret.getMessage());
		// The exception text carries the stub's 401, and that text is also used as the assertion's
		// failure message.
		assertTrue(wrongSecret.getException().contains("401"), wrongSecret.getException());
		// A failed check leaves the reported size limit at -1.
		assertEquals(-1L, FileServiceAdaptor.getFileSizeLimit());

		initAdaptor(readOnlyServer.getUrl(), SECRET);
		SystemDiagnostic readOnly = FileServiceSystemDiagnosticService.testFileServiceAccess();
		assertFalse(readOnly.isTestPassed());
		// A read-only account fails with a permission message, not a connection error.
		assertEquals("Application does not have the permission to read or write to FileService", readOnly.getMessage());

		// Port 1 on localhost is used as an address where nothing answers.
		initAdaptor("http://localhost:1", SECRET);
		SystemDiagnostic unreachable = FileServiceSystemDiagnosticService.testFileServiceAccess();
		assertFalse(unreachable.isTestPassed());
		assertEquals("FileService connection error", unreachable.getMessage());
		assertEquals(-1L, FileServiceAdaptor.getFileSizeLimit());
	}

	@Test
	void changedSettingsRebuildTheSharedClient() throws Exception {
		initAdaptor(server.getUrl(), SECRET);
		FileServiceClient first = FileServiceAdaptor.getClient();
		// Setting the same URL keeps the cached client. Changing the instance id builds a new one.
		FileServiceAdaptor.setUrl(server.getUrl());
		assertSame(first, FileServiceAdaptor.getClient());
		FileServiceAdaptor.setInstanceId("instance-2");
		FileServiceClient second = FileServiceAdaptor.getClient();
		assertNotSame(first, second);
		// Reflection reads the private okHttpClient to show that the replaced client's dispatcher
		// was shut down and the new client's dispatcher was not.
		Field okHttp = FileServiceClient.class.getDeclaredField("okHttpClient");
		okHttp.setAccessible(true);
		assertTrue(((OkHttpClient) okHttp.get(first)).dispatcher().executorService().isShutdown());
		assertFalse(((OkHttpClient) okHttp.get(second)).dispatcher().executorService().isShutdown());
		// The token from the rebuilt client carries the new instance id.
		assertEquals("instance-2", STUB.getLastToken().getClaim("instanceId").asString());
	}

	@Test
	void uploadsAreStoredAndDownloadedAsStreams() throws Exception {
		FileRecordResponse created = upload("notes.txt", "hello file");
		// A new file starts at version 1, and the 10 bytes of "hello file" give a file size of 10.
		assertEquals(1, created.getVersion());
		assertEquals("notes", created.getTitle());
		assertEquals("txt", created.getExtensionName());
		assertEquals(10L, client.getFileInfo(id(created)).getFileSize());

		// A fixed purge date is sent with a stream upload and must come back unchanged.
		Date purge = new Date(4102444800000L);
		FileRecordResponse streamed = client.createFile(new ByteArrayInputStream(bytes("streamed")), "s.bin", 8L, purge);
		assertEquals(purge, client.getFileInfo(id(streamed)).getPurgeDate());
		// migrateFile also takes the extension from the given name, so old.doc yields doc.
		FileRecordResponse migrated = client.migrateFile(new ByteArrayInputStream(bytes("old data")), "old.doc", 8L, null);
		assertEquals("doc", migrated.getExtensionName());

		// The stream of the downloaded Resource keeps the HTTP response open until it is closed,
		// hence the try-with-resources.
		Resource download = client.downloadFile(id(created));
		try (InputStream body = download.getInputStream()) {
			assertArrayEquals(bytes("hello file"), body.readAllBytes());
		}

		// 65 bytes is one over the stub's 64-byte limit, so both the multipart upload and the
		// stream upload are refused.
		assertThrows(FileServiceUploadException.class, () -> upload("big.txt", "x".repeat(65)));
		assertThrows(FileServiceUploadException.class,
				() -> client.createFile(new ByteArrayInputStream(new byte[65]), "big.bin", 65L, null));
	}

	@Test
	void relayedDownloadsHonourRangeAndIfNoneMatch() throws Exception {
		FileIdentifier file = id(upload("range.txt", "0123456789"));
		MockHttpServletRequest rangeRequest = new MockHttpServletRequest();
		// Range bytes=2-5 is inclusive at both ends, so "0123456789" yields the four bytes "2345"
		// with status 206.
		rangeRequest.addHeader("Range", "bytes=2-5");
		rangeRequest.addHeader("Cookie", "not relayed");
		ResponseEntity<InputStreamResource> partial = client.downloadFile(file, rangeRequest);
		assertEquals(HttpStatus.PARTIAL_CONTENT, partial.getStatusCode());
		try (InputStream body = partial.getBody().getInputStream()) {
			assertArrayEquals(bytes("2345"), body.readAllBytes());
		}

		MockHttpServletRequest conditional = new MockHttpServletRequest();
		// Sending back the ETag of the earlier response gets 304 with no body, so getBody is null.
		conditional.addHeader("If-None-Match", partial.getHeaders().getETag());
		ResponseEntity<InputStreamResource> notModified = client.downloadFile(file, conditional);
		assertEquals(HttpStatus.NOT_MODIFIED, notModified.getStatusCode());
		assertNull(notModified.getBody());
	}

	@Test
	void newVersionsAndLatestVersionUpdates() throws Exception {
		// uploadNewVersion on version 1 yields version 2, and downloading version 2 returns the
		// new content.
		FileIdentifier file = id(upload("draft.txt", "one"));
		FileRecordResponse second = client.uploadNewVersion(file,
				new MockMultipartFile("file", "draft.txt", "text/plain", bytes("two")), null);
		assertEquals(2, second.getVersion());
		try (InputStream body = client.downloadFile(id(second)).getInputStream()) {
			assertArrayEquals(bytes("two"), body.readAllBytes());
		}

		Date purge = new Date(4102444800000L);
		// The latest version is changed in place, so the version stays 2. The name splits at its
		// last dot, giving final.report and pdf, and the purge date is read back from version 2.
		FileRecordResponse renamed = client.updateLatestVersion(file, purge, "final.report.pdf");
		assertEquals(2, renamed.getVersion());
		assertEquals("final.report", renamed.getTitle());
		assertEquals("pdf", renamed.getExtensionName());
		assertEquals(purge, client.getFileInfo(id(second)).getPurgeDate());
	}

	@Test
	void inPlaceEditUrlsAndSync() {
		FileRecordResponse record = upload("sheet.xlsx", "cells");
		FileIdentifier file = id(record);
		// Expected URLs follow /office/<mode>/<uuid>/1, and the secure modes add the user name as
		// a query parameter.
		String path = "/office/%s/" + record.getUuid() + "/1";
		assertEquals(server.getUrl() + String.format(path, "edit"), client.requestInPlaceEdit(file).getUrl());
		assertEquals(server.getUrl() + String.format(path, "secure-edit") + "?user=alice",
				client.requestSecureInPlaceEdit(file, "alice").getUrl());
		assertEquals(server.getUrl() + String.format(path, "secure-view") + "?user=bob",
				client.requestSecureInPlaceView(file, "bob").getUrl());
		// Syncing returns the record of the same file.
		assertEquals(record.getUuid(), client.syncInPlaceEditedFile(file).getUuid());
	}

	@Test
	void deletesAndPurgesTakeEffect() {
		FileIdentifier soft = id(upload("a.txt", "a"));
		// After a soft delete the record can still be read, but a download fails.
		client.softDelete(soft);
		assertNotNull(client.getFileInfo(soft));
		assertThrows(RestClientException.class, () -> client.downloadFile(soft));

		FileIdentifier softAll = id(upload("b.txt", "b"));
		FileIdentifier softAllSecond = id(client.uploadNewVersion(softAll, new MockMultipartFile("file", "b.txt", null, bytes("b2")), null));
		// Soft-deleting all versions through version 2 also blocks the download of version 1.
		client.softDeleteAllVersions(softAllSecond);
		assertThrows(RestClientException.class, () -> client.downloadFile(softAll));

		FileIdentifier purged = id(upload("c.txt", "c"));
		// purge only sets a purge date. purgeImmediately removes the record, so its info can no
		// longer be fetched.
		client.purge(purged);
		assertNotNull(client.getFileInfo(purged).getPurgeDate());
		client.purgeImmediately(purged);
		assertThrows(RestClientException.class, () -> client.getFileInfo(purged));

		FileIdentifier all = id(upload("d.txt", "d"));
		FileIdentifier allSecond = id(client.uploadNewVersion(all, new MockMultipartFile("file", "d.txt", null, bytes("d2")), null));
		// Called with version 1, the purge also covers version 2, and so does the immediate purge
		// that follows.
		client.purgeAllVersions(all);
		assertNotNull(client.getFileInfo(all).getPurgeDate());
		assertNotNull(client.getFileInfo(allSecond).getPurgeDate());
		client.purgeAllVersionsImmediately(all);
		assertThrows(RestClientException.class, () -> client.getFileInfo(all));
		assertThrows(RestClientException.class, () -> client.getFileInfo(allSecond));
	}

	@Test
	void fileIdentifiersAreReadFromApiPaths() {
		// The two path segments after /api/file/ give the uuid and the version, here 0a1b-2c3d and
		// 7. A path without that prefix fails.
		FileIdentifier identifier = FileIdentifier.fromApiPath("https://files.example/api/file/0a1b-2c3d/7/download");
		assertEquals("0a1b-2c3d", identifier.getUuid());
		assertEquals(7, identifier.getVersion());
		assertThrows(FileServiceResponseConstructionException.class, () -> FileIdentifier.fromApiPath("/api/other/1/2"));
	}
}
