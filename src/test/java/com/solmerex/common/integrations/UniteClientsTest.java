/*
 * Exercises the Unite licence, ping, synchronizer and resources clients against one UniteStub
 * served on UniteStub.PORT. Release notes, links and files are seeded into the stub before the
 * server starts. The stub records each payload per route, and tests read those payloads back with
 * getReceived. Clients are switched into development mode through dev before use. The in-memory
 * paging test needs no server, because it pages a list it is handed.
 */
package com.solmerex.common.integrations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerex.common.integrations.unite.UniteConnectivityValidator;
import com.solmerex.common.integrations.unite.UniteErrorsSynchronizer;
import com.solmerex.common.integrations.unite.UniteIntegrationsSynchronizer;
import com.solmerex.common.integrations.unite.UniteLicenseValidator;
import com.solmerex.common.integrations.unite.UniteMetadataSynchronizer;
import com.solmerex.common.integrations.unite.UniteMetricsSynchronizer;
import com.solmerex.common.integrations.unite.UniteResourcesClient;
import com.solmerex.common.integrations.unite.UniteUserDevicesSynchronizer;
import com.solmerex.common.integrations.unite.requests.UniteError;
import com.solmerex.common.integrations.unite.requests.UniteIntegration;
import com.solmerex.common.integrations.unite.requests.UniteMetadata;
import com.solmerex.common.integrations.unite.requests.UniteMetric;
import com.solmerex.common.integrations.unite.requests.UniteUserDevice;
import com.solmerex.common.integrations.unite.responses.UniteLicenseVerificationResponse;
import com.solmerex.common.stubs.StubServer;
import com.solmerex.common.stubs.UniteStub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;

class UniteClientsTest {

	private static final String TOKEN = "unite-token";
	/**
	 * Random application and file ids keep the two seeded links and the two files apart, since
	 * lookups filter by them.
	 */
	private static final UUID APPLICATION = UUID.randomUUID();
	private static final UUID OTHER_APPLICATION = UUID.randomUUID();
	private static final UUID NAMED_FILE = UUID.randomUUID();
	private static final UUID UNNAMED_FILE = UUID.randomUUID();

	private static final UniteStub STUB = new UniteStub(TOKEN);
	private static StubServer server;

	@BeforeAll
	static void start() {
		// Two notes, only one flagged true, so asking with true returns one note and asking with
		// false returns both.
		STUB.addReleaseNote("2.0", true, "Current");
		STUB.addReleaseNote("1.0", false, "Old");
		STUB.setFullReleaseNotes("All the notes".getBytes(StandardCharsets.UTF_8));
		STUB.addUrlLink(UUID.randomUUID(), APPLICATION, "https://docs.example/a");
		STUB.addUrlLink(UUID.randomUUID(), OTHER_APPLICATION, "https://docs.example/b");
		STUB.addFile(NAMED_FILE, APPLICATION, "manual.pdf", new byte[] {1, 2, 3});
		// The second file has no name, which the download test uses to reach the generated
		// attachment name.
		STUB.addFile(UNNAMED_FILE, OTHER_APPLICATION, null, new byte[] {4});
		server = StubServer.start(UniteStub.PORT, STUB);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * Takes any AbstractAuthenticatedUniteConsumer and returns it with development mode on, so a
	 * constructor call can be wrapped inline and keep its own type.
	 */
	private static <T extends com.solmerex.common.integrations.unite.AbstractAuthenticatedUniteConsumer> T dev(T consumer) {
		consumer.setDevelopment(true);
		return consumer;
	}

	@Test
	void licenceIsRefusedAndPingAnswers() {
		UniteLicenseVerificationResponse licence = dev(new UniteLicenseValidator(TOKEN, "instance-1")).validate();
		assertEquals("REFUSED", licence.getStatus());
		assertFalse(licence.isDemo());
		// The connectivity check returns the ping answer as a string, here "pong".
		assertEquals("pong", new UniteConnectivityValidator(true).validate());
	}

	@Test
	void errorsAreHashedSentAndFoundByHash() throws Exception {
		UniteError fresh = new UniteError();
		fresh.setStackTrace("java.lang.IllegalStateException: boom");
		UniteError hashed = new UniteError();
		hashed.setStackTrace("other");
		hashed.setStackTraceHash("kept");
		UniteError blank = new UniteError();
		blank.setStackTrace(" ");
		UniteErrorsSynchronizer synchronizer = dev(new UniteErrorsSynchronizer(TOKEN, "instance-1"));
		// The three errors cover a trace still to be hashed, a trace that already has a hash, and
		// a blank trace.
		assertEquals(HttpStatus.OK, synchronizer.synchronize(List.of(fresh, hashed, blank)));

		// The expected hash is the lowercase hex SHA-256 of the trace's UTF-8 bytes, computed here
		// apart from the synchronizer.
		String expected = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
				.digest(fresh.getStackTrace().getBytes(StandardCharsets.UTF_8)));
		assertEquals(expected, fresh.getStackTraceHash());
		// A hash set beforehand is kept rather than recomputed from the trace, and a blank trace
		// gets no hash at all.
		assertEquals("kept", hashed.getStackTraceHash());
		assertNull(blank.getStackTraceHash());
		// get(0) is the first payload the stub recorded for sync-errors; it must carry the hash
		// the synchronizer filled in.
		Map<?, ?> sent = (Map<?, ?>) STUB.getReceived("sync-errors").get(0);
		assertEquals(expected, ((Map<?, ?>) ((List<?>) sent.get("errors")).get(0)).get("stackTraceHash"));

		STUB.resolveError(expected, "2.0");
		// The status is looked up by stack trace, while resolveError was keyed by the hash, so the
		// lookup goes through that same hash.
		assertEquals("2.0", synchronizer.getErrorStatus(fresh.getStackTrace()).getResolvedApplicationVersion());
		// A trace whose hash the stub has never seen makes the lookup fail with
		// RestClientException.
		assertThrows(RestClientException.class, () -> synchronizer.getErrorStatus("never sent"));
	}

	@Test
	void synchronizersDeliverTheirPayloads() {
		UniteIntegration integration = new UniteIntegration();
		integration.setName("LDAP");
		integration.setEnabled(true);
		assertEquals(HttpStatus.OK, dev(new UniteIntegrationsSynchronizer(TOKEN, "i")).synchronize(List.of(integration)));
		// The payload is a map holding one list under the route's plural key, here integrations,
		// whose entries carry name and enabled.
		assertEquals(Map.of("integrations", List.of(Map.of("name", "LDAP", "enabled", true))), STUB.getReceived("sync-integrations").get(0));

		UniteMetadata metadata = new UniteMetadata();
		metadata.setCurrentVersion("2.0");
		assertEquals(HttpStatus.OK, dev(new UniteMetadataSynchronizer(TOKEN, "i")).synchronize(metadata));
		assertEquals("2.0", ((Map<?, ?>) STUB.getReceived("sync-metadata").get(0)).get("currentVersion"));

		UniteMetric metric = new UniteMetric();
		metric.setName("logins");
		metric.setValue(12.0);
		assertEquals(HttpStatus.OK, dev(new UniteMetricsSynchronizer(TOKEN, "i")).synchronize(List.of(metric)));
		assertEquals(Map.of("metrics", List.of(Map.of("name", "logins", "value", 12.0))), STUB.getReceived("sync-metrics").get(0));

		UniteUserDevice device = new UniteUserDevice();
		device.setUserAgent("Firefox");
		device.setTotalUserCount(3);
		assertEquals(HttpStatus.OK, dev(new UniteUserDevicesSynchronizer(TOKEN, "i")).synchronize(List.of(device)));
		Map<?, ?> devices = (Map<?, ?>) STUB.getReceived("sync-user-devices").get(0);
		assertEquals("Firefox", ((Map<?, ?>) ((List<?>) devices.get("userDevices")).get(0)).get("userAgent"));
	}

	@Test
	void resourcesClientServesNotesLinksAndFiles() throws Exception {
		UniteResourcesClient client = dev(new UniteResourcesClient(TOKEN, "instance-1"));
		assertEquals(1, ((List<?>) client.getReleaseNotes(true)).size());
		assertEquals(2, ((List<?>) client.getReleaseNotes(false)).size());

		MockHttpServletResponse notes = new MockHttpServletResponse();
		client.downloadFullReleaseNotes(notes);
		assertEquals("text/plain", notes.getContentType());
		// "All the notes" is 13 UTF-8 bytes, so the content length is 13.
		assertEquals(13, notes.getContentLengthLong());
		assertEquals("All the notes", notes.getContentAsString());

		MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
		params.add("applicationId", APPLICATION.toString());
		// Only links whose application matches the applicationId parameter come back, so the link
		// seeded for OTHER_APPLICATION is left out.
		List<?> urlLinks = (List<?>) client.getApplicationURLLinks(params);
		assertEquals(List.of("https://docs.example/a"), urlLinks.stream().map(link -> ((Map<?, ?>) link).get("url")).toList());
		assertEquals(1, ((List<?>) client.getApplicationFileLinks(params)).size());
		UUID linkId = UUID.randomUUID();
		// The link is built as a localhost:8085 address followed by /links/ and the given id.
		assertEquals("http://localhost:8085/links/" + linkId, client.generateApplicationURLLink(linkId));

		MockHttpServletResponse named = new MockHttpServletResponse();
		client.downloadApplicationFile(named, NAMED_FILE);
		assertEquals("application/octet-stream", named.getContentType());
		assertEquals(3, named.getContentLengthLong());
		// A named file is served as an attachment under its own name, with the seeded length and
		// bytes.
		assertEquals("attachment;filename=\"manual.pdf\"", named.getHeader("Content-disposition"));
		assertArrayEquals(new byte[] {1, 2, 3}, named.getContentAsByteArray());

		MockHttpServletResponse unnamed = new MockHttpServletResponse();
		client.downloadApplicationFile(unnamed, UNNAMED_FILE);
		// With no stored name, the attachment name begins with unite-download-; only that prefix
		// is checked.
		assertTrue(unnamed.getHeader("Content-disposition").startsWith("attachment;filename=\"unite-download-"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void queryResultsPagesInMemory() {
		// No dev call here: paging works on the given list alone.
		UniteResourcesClient client = new UniteResourcesClient(TOKEN, "instance-1");
		List<Object> results = List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11);
		MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
		params.add("offset", "10");
		params.add("limit", "5");
		// Offset 10 with limit 5 over 12 items leaves items 10 and 11; the query map echoes offset
		// and limit as numbers and adds the total, 12.
		Map<String, Object> page = (Map<String, Object>) client.queryResults(results, params);
		assertEquals(List.of(10, 11), page.get("results"));
		assertEquals(Map.of("offset", 10, "limit", 5, "total", 12), page.get("query"));
		params.set("limit", "five");
		// A non-numeric limit fails with NumberFormatException rather than falling back to a
		// default.
		assertThrows(NumberFormatException.class, () -> client.queryResults(results, params));
	}

	@Test
	void aWrongTokenIsRefused() {
		assertThrows(RestClientException.class, () -> dev(new UniteLicenseValidator("wrong", "instance-1")).validate());
		// The wrong token is refused for a validator and for a synchronizer, even when the
		// synchronizer sends an empty list.
		assertThrows(RestClientException.class, () -> dev(new UniteMetricsSynchronizer("wrong", "i")).synchronize(List.of()));
	}
}
