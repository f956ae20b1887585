/*
 * Builds one annotation-configured web context before all tests and wraps it in MockMvc together
 * with the security filter chain. The context holds two REST controllers, the chunk service, a
 * metrics interceptor on every path and a chunk interceptor limited to /upload. The chunk
 * interceptor and its temporary upload root are static and created before the context, and both
 * the bean method and the interceptor registration return that one instance. Tests can therefore
 * inspect its per-upload status and call its cleanup directly. State is shared across tests:
 * metrics are reset at the start and end of their test, and each upload test uses its own UUIDs so
 * folders do not collide.
 */
package com.solmerex.common.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.solmerex.common.authentication.ImprovedUsernamePasswordAuthenticationFilter;
import com.solmerex.common.features.apimetrics.ApiMetricInterceptor;
import com.solmerex.common.features.chunkedfileupload.ChunkFileService;
import com.solmerex.common.features.chunkedfileupload.ChunkedFileUploadInterceptor;

import jakarta.servlet.Filter;
import jakarta.servlet.ServletException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Runs the interceptors, the chunk service and the login filter as a caller's Spring MVC
 * application registers them, through the DispatcherServlet.
 */
class WebPartsTest {

	/**
	 * A fresh temporary directory for each run; chunk files go under its CHUNK_SUB_FOLDER, in one
	 * subfolder per upload UUID.
	 */
	static Path uploadRoot;
	/**
	 * Static so that the nested configuration, which Spring instantiates itself, can hand out the
	 * same object the tests query.
	 */
	static ChunkedFileUploadInterceptor chunkInterceptor;
	static MockMvc mvc;

	@RestController
	static class MetricsController {
		@GetMapping("/first")
		String first() {
			return "first";
		}

		@GetMapping("/second")
		String second() {
			return "second";
		}
	}

	@RestController
	static class UploadController {
		/**
		 * Records isFinalChunk after each request in call order; static because Spring creates the
		 * controller and the test reads the values afterwards.
		 */
		static final List<Boolean> finalFlags = new ArrayList<>();
		/**
		 * Set only when the last chunk arrives, while the assembled file still exists.
		 */
		static volatile byte[] completedBytes;

		@Autowired
		ChunkFileService chunkFileService;

		@PostMapping("/upload")
		String upload(@RequestParam("file") MultipartFile file) throws Exception {
			// The returned file is named after the chunk file name header, not after the multipart
			// file name blob, as the in-order test's response shows.
			File written = chunkFileService.writeChunk(file);
			// isFinalChunk takes no argument, so it must describe the chunk written earlier in
			// this same request.
			boolean last = chunkFileService.isFinalChunk();
			finalFlags.add(last);
			if (last) {
				// The file is read here, during the request, because once the final request
				// completes its folder is gone.
				completedBytes = Files.readAllBytes(written.toPath());
			}
			return written.getName();
		}
	}

	@Configuration
	@EnableWebMvc
	@EnableWebSecurity
	@Import({MetricsController.class, UploadController.class, ChunkFileService.class})
	static class CallerConfiguration implements WebMvcConfigurer {

		// Returns the instance built in startApplication rather than a new one, so this bean and
		// the registered interceptor are the same object.
		@Bean
		ChunkedFileUploadInterceptor chunkedFileUploadInterceptor() {
			return chunkInterceptor;
		}

		@Override
		public void addInterceptors(InterceptorRegistry registry) {
			// With no path pattern every handler is counted, keyed by controller class and method
			// name.
			registry.addInterceptor(new ApiMetricInterceptor());
			// Only /upload requests pass through the chunk interceptor; the metrics endpoints
			// never reach it.
			registry.addInterceptor(chunkInterceptor).addPathPatterns("/upload");
		}

		@Bean
		SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
			// The {noop} prefix tells the delegating password encoder that the stored password is
			// plain text.
			InMemoryUserDetailsManager users = new InMemoryUserDetailsManager(
					User.withUsername("alice").password("{noop}secret").roles("USER").build());
			DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
			provider.setUserDetailsService(users);
			ImprovedUsernamePasswordAuthenticationFilter loginFilter = new ImprovedUsernamePasswordAuthenticationFilter();
			loginFilter.setAuthenticationManager(new ProviderManager(provider));
			// CSRF is off so the login posts need no token, and every request is permitted. The
			// login filter, placed at the standard username-password position, alone decides the
			// login outcomes.
			return http.csrf(csrf -> csrf.disable())
					.authorizeHttpRequests(requests -> requests.anyRequest().permitAll())
					.addFilterAt(loginFilter, UsernamePasswordAuthenticationFilter.class)
					.build();
		}
	}

	@BeforeAll
	static void startApplication() throws Exception {
		uploadRoot = Files.createTempDirectory("uploads");
		chunkInterceptor = new ChunkedFileUploadInterceptor(uploadRoot.toString());
		AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
		// A mock servlet context lets the web context refresh without a servlet container.
		context.setServletContext(new MockServletContext());
		context.register(CallerConfiguration.class);
		context.refresh();
		// EnableWebSecurity registers the chain under springSecurityFilterChain. Adding it as a
		// filter makes every request pass through security before the DispatcherServlet.
		mvc = MockMvcBuilders.webAppContextSetup(context)
				.addFilters(context.getBean("springSecurityFilterChain", Filter.class))
				.build();
	}

	/**
	 * Sends one chunk as a multipart file with the headers the interceptor reads: upload UUID,
	 * target file name, zero-based part index and total parts. The size header is fixed at 12,
	 * which matches the twelve bytes of the three four-byte chunks in the in-order test.
	 */
	private static MockHttpServletRequestBuilder chunk(String uuid, String name, int part, int total, String bytes) {
		return multipart("/upload")
				.file(new MockMultipartFile("file", "blob", "application/octet-stream", bytes.getBytes(StandardCharsets.UTF_8)))
				.header(ChunkedFileUploadInterceptor.FILE_UUID_HEADER, uuid)
				.header(ChunkedFileUploadInterceptor.CHUNK_FILE_NAME_HEADER, name)
				.header(ChunkedFileUploadInterceptor.CHUNK_FILE_ID_HEADER, part)
				.header(ChunkedFileUploadInterceptor.CHUNK_FILE_TOTAL_HEADER, total)
				.header(ChunkedFileUploadInterceptor.CHUNK_FILE_SIZE_HEADER, 12);
	}

	private static Path uploadFolder(String uuid) {
		return uploadRoot.resolve(ChunkedFileUploadInterceptor.CHUNK_SUB_FOLDER).resolve(uuid);
	}

	@Test
	void apiMetricsCountAndTimeEachHandler() throws Exception {
		// The counters are static and also see other tests' requests, so they are cleared first.
		ApiMetricInterceptor.resetStats();
		mvc.perform(get("/first")).andExpect(content().string("first"));
		mvc.perform(get("/first"));
		mvc.perform(get("/second"));
		// Each call adds one to the handler's count and one entry to its duration list, so two
		// calls give 2 and a list of size 2.
		assertEquals(2, ApiMetricInterceptor.getInvocationMap().get("MetricsController#first").get());
		assertEquals(1, ApiMetricInterceptor.getInvocationMap().get("MetricsController#second").get());
		assertEquals(2, ApiMetricInterceptor.getDurationMap().get("MetricsController#first").size());
		ApiMetricInterceptor.resetStats();
		assertTrue(ApiMetricInterceptor.getInvocationMap().isEmpty());
		assertTrue(ApiMetricInterceptor.getDurationMap().isEmpty());
	}

	@Test
	void chunksInOrderAssembleOneFileAndTheFolderIsCleanedUp() throws Exception {
		UploadController.finalFlags.clear();
		// Index 0 creates the folder and the target file at once.
		mvc.perform(chunk("c0ffee", "report.txt", 0, 3, "abcd")).andExpect(content().string("report.txt"));
		assertTrue(Files.exists(uploadFolder("c0ffee").resolve("report.txt")));
		mvc.perform(chunk("c0ffee", "report.txt", 1, 3, "efgh"));
		mvc.perform(chunk("c0ffee", "report.txt", 2, 3, "ijkl"));
		// Only the third of three chunks reports final.
		assertEquals(List.of(false, false, true), UploadController.finalFlags);
		assertArrayEquals("abcdefghijkl".getBytes(StandardCharsets.UTF_8), UploadController.completedBytes);
		// Completing the upload removes the UUID folder and drops its status entry.
		assertFalse(Files.exists(uploadFolder("c0ffee")));
		assertNull(chunkInterceptor.getChunkFileStatuses("c0ffee"));
	}

	@Test
	void chunksOutOfOrderOrOutsideTheFolderAreRefused() {
		// Index 1 with no earlier chunk for the UUID is refused. The interceptor's exception
		// arrives wrapped in ServletException, so its message is read from the cause.
		ServletException outOfOrder = assertThrows(ServletException.class, () -> mvc.perform(chunk("late", "a.txt", 1, 3, "x")));
		assertEquals("Chunk received out of order or chunk took too long to send", outOfOrder.getCause().getMessage());
		// A file name containing .. is refused, and a UUID of .. below is refused as well.
		ServletException escape = assertThrows(ServletException.class, () -> mvc.perform(chunk("esc", "../x", 0, 2, "x")));
		assertEquals("Invalid chunk file UUID or file name", escape.getCause().getMessage());
		assertThrows(ServletException.class, () -> mvc.perform(chunk("..", "x", 0, 2, "x")));
		// Under UUID esc the name ../x would resolve to x directly in the chunk subfolder; its
		// absence shows nothing was written there.
		assertFalse(Files.exists(uploadRoot.resolve(ChunkedFileUploadInterceptor.CHUNK_SUB_FOLDER).resolve("x")));
	}

	@Test
	void scheduledCleanupDropsOnlyStaleUploads() throws Exception {
		mvc.perform(chunk("stale", "s.txt", 0, 2, "old"));
		mvc.perform(chunk("fresh", "f.txt", 0, 2, "new"));
		// 10 * 60 * 1000 = 600000 ms, ten minutes back. The stale upload must count as expired at
		// that age, while the fresh one, seconds old, must survive.
		assertTrue(uploadFolder("stale").resolve("s.txt").toFile().setLastModified(System.currentTimeMillis() - 10 * 60 * 1000));
		// Called directly rather than waiting for any schedule to fire.
		chunkInterceptor.scheduledCleanup();
		assertNull(chunkInterceptor.getChunkFileStatuses("stale"));
		assertFalse(Files.exists(uploadFolder("stale")));
		assertNotNull(chunkInterceptor.getChunkFileStatuses("fresh"));
		assertTrue(Files.exists(uploadFolder("fresh").resolve("f.txt")));
	}

	@Test
	void formLoginReadsTheBodyButNotTheQueryString() throws Exception {
		// Correct credentials in a form body give a 302 redirect to the root.
		mvc.perform(post("/login").contentType(MediaType.APPLICATION_FORM_URLENCODED)
						.content("username=alice&password=secret"))
				.andExpect(status().isFound())
				.andExpect(redirectedUrl("/"));
		mvc.perform(post("/login").contentType(MediaType.APPLICATION_FORM_URLENCODED)
						.content("username=alice&password=wrong"))
				.andExpect(status().isUnauthorized());
		// The same credentials sent only in the query string, with no body, are refused, so the
		// filter reads them from the body alone.
		mvc.perform(post("/login?username=alice&password=secret"))
				.andExpect(status().isUnauthorized());
	}
}
