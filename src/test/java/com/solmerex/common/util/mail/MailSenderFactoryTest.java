package com.solmerex.common.util.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.solmerex.common.stubs.OAuthTokenStub;
import com.solmerex.common.stubs.StubServer;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mail.MailAuthenticationException;
import org.springframework.mail.javamail.MimeMessagePreparator;

class MailSenderFactoryTest {

	/**
	 * Shared by the GreenMail account and the token stub; the OAuth send succeeds only because the
	 * issued token equals that mailbox's password.
	 */
	private static final String TOKEN = "token-123";

	private static GreenMail greenMail;
	private static StubServer tokenService;
	private static int port;

	@BeforeAll
	static void startServers() {
		// dynamicPort lets the server pick a free port, so the real number must be read back after
		// start and passed to every factory.
		greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		greenMail.start();
		greenMail.setUser("sender@example.com", "sender", "pw");
		greenMail.setUser("oauth@example.com", "oauth@example.com", TOKEN);
		port = greenMail.getSmtp().getPort();
		// Port 0 lets the stub bind any free port. Its URL is later set as the factory's OAuth
		// host, so token requests stay local.
		tokenService = StubServer.start(0, new OAuthTokenStub("tenant-1", "client-1", "s3cret", TOKEN));
	}

	@AfterAll
	static void stopServers() {
		greenMail.stop();
		tokenService.close();
	}

	@BeforeEach
	void clearMailboxes() throws Exception {
		greenMail.purgeEmailFromAllMailboxes();
	}

	private static MailSenderFactory sender(String appName, String password) throws AuthenticationFailedException {
		// The user name sender matches the GreenMail account and only the password varies, so
		// tests can pass a wrong or null one.
		return new MailSenderFactory(appName, "sender@example.com", "localhost", port, Boolean.TRUE, "sender", password, Boolean.FALSE);
	}

	private static MailSenderFactory oAuthSender(String secret) throws AuthenticationFailedException {
		// tenant-1 and client-1 match the stub, so only the secret decides whether a token is
		// issued.
		return new MailSenderFactory("Portal", "oauth@example.com", "localhost", port, "tenant-1", "client-1", secret)
				.setOAuthHost(tokenService.getUrl());
	}

	private static MimeMessage onlyMessage() {
		// Waits up to 5000 ms for one message and fails the test if it has not arrived by then.
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage[] messages = greenMail.getReceivedMessages();
		assertEquals(1, messages.length);
		return messages[0];
	}

	@Test
	void sendsPlainAndHtmlMailWithUserAndPassword() throws Exception {
		sender("Portal", "pw").setMailMessage("to@example.com", "Reset", "plain body", false).sendMail();
		MimeMessage plain = onlyMessage();
		// A non-empty application name is appended to the subject after a spaced dash.
		assertEquals("Reset - Portal", plain.getSubject());
		assertEquals("sender@example.com", ((InternetAddress) plain.getFrom()[0]).getAddress());
		assertEquals("to@example.com", plain.getAllRecipients()[0].toString());
		String whole = GreenMailUtil.getWholeMessage(plain);
		assertTrue(whole.contains("text/plain") && whole.contains("plain body"), whole);

		greenMail.purgeEmailFromAllMailboxes();
		// With an empty application name the subject is expected to stay exactly as given.
		sender("", "pw").setMailMessage("to@example.com", "Reset", "<b>html body</b>", true).sendMail();
		MimeMessage html = onlyMessage();
		assertEquals("Reset", html.getSubject());
		assertTrue(GreenMailUtil.getWholeMessage(html).contains("text/html"));
		assertTrue(GreenMailUtil.getWholeMessage(html).contains("<b>html body</b>"));
	}

	@Test
	void sendsMailWithLogoAndTestMail() throws Exception {
		// The logo variant is checked only for arriving as HTML with the suffixed subject; the
		// logo part itself is not inspected.
		sender("Portal", "pw").setMailMessageWithLogo("to@example.com", "News", "<p>logo</p>").sendMail();
		MimeMessage logo = onlyMessage();
		assertEquals("News - Portal", logo.getSubject());
		assertTrue(GreenMailUtil.getWholeMessage(logo).contains("text/html"));

		greenMail.purgeEmailFromAllMailboxes();
		sender("Portal", "pw").setTestMailMessage("to@example.com").sendMail();
		MimeMessage test = onlyMessage();
		assertEquals("Test Email", test.getSubject());
		// The test message puts the application name in the sender's personal name and in its
		// body.
		assertEquals("Portal", ((InternetAddress) test.getFrom()[0]).getPersonal());
		assertTrue(GreenMailUtil.getWholeMessage(test).contains("This is a test email sent from Portal"));
	}

	@Test
	void sendsBatchMails() throws Exception {
		// Messages are prepared by a separate factory with the same application name and sender,
		// then handed to the sender as MimeMessagePreparator objects.
		MailMessageFactory messages = new MailMessageFactory("Portal", "sender@example.com");
		sender("Portal", "pw").sendBatchMails(new MimeMessagePreparator[] {
				messages.makeMailMessage("a@example.com", "One", "1", false),
				messages.makeMailMessage("b@example.com", "Two", "2", false)});
		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		List<String> subjects = new ArrayList<>();
		for (MimeMessage message : greenMail.getReceivedMessages()) {
			subjects.add(message.getAllRecipients()[0] + " " + message.getSubject());
		}
		// Arrival order of the two messages is not fixed, so recipient-and-subject strings are
		// sorted before the comparison.
		subjects.sort(null);
		assertEquals(List.of("a@example.com One - Portal", "b@example.com Two - Portal"), subjects);
	}

	@Test
	void userAndPasswordErrors() throws Exception {
		// A null password is rejected while the factory is built, before any connection is made.
		assertThrows(AuthenticationFailedException.class, () -> sender("Portal", null));
		MailSenderFactory evicted = sender("Portal", "pw").setMailMessage("to@example.com", "t", "x", false);
		// After evict the factory can no longer send, and sendMail reports InternalError rather
		// than a mail exception.
		evicted.evict();
		assertThrows(InternalError.class, evicted::sendMail);
		// A wrong password is only detected by the server at send time and surfaces as the mail
		// library's MailAuthenticationException.
		assertThrows(MailAuthenticationException.class,
				() -> sender("Portal", "wrong").setMailMessage("to@example.com", "t", "x", false).sendMail());
	}

	@Test
	void addressHelpersNameTheRecipientAndRejectBadAddresses() throws Exception {
		MailSenderFactory factory = sender("Portal", "pw");
		// Spaces around the address are trimmed before it is combined with the first and last
		// name.
		assertEquals("Ann Lee <ann@example.com>", factory.getToAddress("Ann", "Lee", " ann@example.com ").toString());
		assertEquals("Ann Lee <ann@example.com>", factory.getToUserAddress("Ann", "Lee", "ann@example.com").toString());
		// A blank or null address counts as not set. The two helpers differ only in calling the
		// person employee or user in the message.
		assertEquals("The employee's (Ann Lee's) email address has not been set",
				assertThrows(AddressException.class, () -> factory.getToAddress("Ann", "Lee", " ")).getMessage());
		assertEquals("The user's (Ann Lee's) email address has not been set",
				assertThrows(AddressException.class, () -> factory.getToUserAddress("Ann", "Lee", null)).getMessage());
		// Text that is present but not a valid address gets a different message that quotes it.
		assertEquals("The email address 'not an address' for Ann Lee is invalid",
				assertThrows(AddressException.class, () -> factory.getToAddress("Ann", "Lee", "not an address")).getMessage());
		assertEquals("The email address 'a@@b' for Ann Lee is invalid",
				assertThrows(AddressException.class, () -> factory.getToUserAddress("Ann", "Lee", "a@@b")).getMessage());
	}

	@Test
	void sendsMailWithAnOAuthToken() throws Exception {
		oAuthSender("s3cret").setMailMessage("to@example.com", "Token", "via xoauth2", false).sendMail();
		MimeMessage message = onlyMessage();
		assertEquals("Token - Portal", message.getSubject());
		assertEquals("oauth@example.com", ((InternetAddress) message.getFrom()[0]).getAddress());
	}

	@Test
	void oAuthErrors() {
		// A wrong secret makes the token request fail at send time, not at construction, reported
		// as InternalError with this fixed message.
		assertEquals("Failed to get OAuth access token.", assertThrows(InternalError.class,
				() -> oAuthSender("wrong").setMailMessage("to@example.com", "t", "x", false).sendMail()).getMessage());
		// Each null among tenant, client, secret, host, port and sender address is rejected by the
		// OAuth constructor.
		assertThrows(AuthenticationFailedException.class, () -> new MailSenderFactory("P", "o@example.com", "localhost", port, null, "c", "s"));
		assertThrows(AuthenticationFailedException.class, () -> new MailSenderFactory("P", "o@example.com", "localhost", port, "t", null, "s"));
		assertThrows(AuthenticationFailedException.class, () -> new MailSenderFactory("P", "o@example.com", "localhost", port, "t", "c", null));
		assertThrows(AuthenticationFailedException.class, () -> new MailSenderFactory("P", "o@example.com", null, port, "t", "c", "s"));
		assertThrows(AuthenticationFailedException.class, () -> new MailSenderFactory("P", "o@example.com", "localhost", null, "t", "c", "s"));
		assertThrows(AuthenticationFailedException.class, () -> new MailSenderFactory("P", null, "localhost", port, "t", "c", "s"));
	}
}
