/*
 * Wraps one Spring JavaMailSenderImpl configured either for SMTP with optional username and
 * password or for SMTP with OAuth client-credentials tokens, and sends the message preparator most
 * recently set. A caller constructs it, sets a message through one of the chainable setters, then
 * calls sendMail, or passes its own preparators to sendBatchMails. In OAuth mode each send first
 * requests a fresh access token and stores it on the sender. evict clears the configuration and
 * drops the sender, after which sends throw InternalError.
 */
package com.solmerex.common.util.mail;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessagePreparator;

public class MailSenderFactory {

	private static final String OAUTH_HOST = "https://login.microsoftonline.com";
	private static final String OAUTH_POST = "oauth2/v2.0/token";
	private static final String OAUTH_SCOPES = "https://outlook.office365.com/.default";

	private String username;
	private String password;

	private Boolean authenticate;
	private String host;
	private Integer port;
	private Boolean encrypt;

	private String oAuthAccessToken;
	private String oAuthTenantId;
	private String oAuthClientId;
	private String oAuthClientSecret;
	/**
	 * Base URL for token requests; setOAuthHost replaces it, and later sends use the new value.
	 */
	private String oAuthHost = OAUTH_HOST;

	private JavaMailSenderImpl mailSender;
	private String fromEmailAddress;
	private MailMessageFactory mailMessageFactory;
	/**
	 * Shared by the setters and sendMail: each setter replaces it, and sendMail sends whatever was
	 * set last.
	 */
	private MimeMessagePreparator mimeMessagePreparator;


	/**
	 * Builds the basic-mode sender immediately. Unlike the OAuth constructor, it checks only that
	 * credentials exist when authentication is on.
	 */
	public MailSenderFactory(final String appName, final String fromEmailAddress, final String host, final Integer port,
	                         final Boolean authenticate, final String username, final String password, final Boolean encrypt)
		throws AuthenticationFailedException {

		this.fromEmailAddress = fromEmailAddress;
		this.host = host;
		this.port = port;

		this.authenticate = authenticate;
		this.username = username;
		this.password = password;

		this.encrypt = encrypt;

		mailMessageFactory = new MailMessageFactory(appName, fromEmailAddress);
		initializeBasicAuthMailSender();
	}

	/**
	 * OAuth mode checks the three OAuth values, then host and port, then the sender address, in
	 * that order, and each missing value fails construction with AuthenticationFailedException. No
	 * token is fetched here; one is fetched on each send.
	 */
	public MailSenderFactory(final String appName, final String fromEmailAddress, final String host, final Integer port,
	                         final String oAuthTenantId, final String oAuthClientId, final String oAuthClientSecret)
		throws AuthenticationFailedException {

		this.fromEmailAddress = fromEmailAddress;
		this.host = host;
		this.port = port;

		this.oAuthTenantId = oAuthTenantId;
		this.oAuthClientId = oAuthClientId;
		this.oAuthClientSecret = oAuthClientSecret;

		mailMessageFactory = new MailMessageFactory(appName, fromEmailAddress);
		if (oAuthTenantId == null || oAuthClientId == null || oAuthClientSecret == null) {
			throw new AuthenticationFailedException("Missing OAuth email configuration information");
		}
		if (host == null || port == null) {
			throw new AuthenticationFailedException("SMTP host and/or port is missing");
		}
		if (fromEmailAddress == null) {
			throw new AuthenticationFailedException("From address is null");
		}
		initializeOAuthMailSender();
	}

	private void initializeBasicAuthMailSender() throws AuthenticationFailedException {
		// Builds only when no sender exists, so an existing configuration is never overwritten.
		if (mailSender == null) {
			mailSender = new JavaMailSenderImpl();
			mailSender.setHost(host);
			// setPort takes an int, so port must be non-null in this mode.
			mailSender.setPort(port);
			// With authentication on, both credentials are required. With it off or null, no
			// credentials are set.
			if (authenticate != null && authenticate) {
				if (username == null || password == null) {
					throw new AuthenticationFailedException("Missing smtp credentials");
				}

				mailSender.setUsername(username);
				mailSender.setPassword(password);
			}
			mailSender.setJavaMailProperties(getBasicAuthMailProperties());
		}
	}

	private void initializeOAuthMailSender() {
		if (mailSender == null) {
			mailSender = new JavaMailSenderImpl();
			mailSender.setHost(host);
			mailSender.setPort(port);
			// The sender address doubles as the SMTP login name; updateOAuthTokenProperty later
			// fills the password with the access token.
			mailSender.setUsername(fromEmailAddress);
			mailSender.setJavaMailProperties(getOAuthMailProperties());
		}
	}

	private Properties getBasicAuthMailProperties() {
		final Properties properties = new Properties();
		// Only an explicit true turns on SMTP auth or STARTTLS; null behaves like false.
		if (authenticate != null && authenticate) {
			properties.setProperty("mail.smtp.auth", "true");
		}

		if (encrypt != null && encrypt) {
			properties.setProperty("mail.smtp.starttls.enable", "true");
			properties.setProperty("mail.smtp.ssl.protocols", "TLSv1 TLSv1.1 TLSv1.2");
		}
		return properties;
	}

	private Properties getOAuthMailProperties() {
		final Properties properties = new Properties();
		properties.setProperty("mail.smtp.connectiontimeout", "10000");
		properties.setProperty("mail.smtp.timeout", "10000");

		properties.setProperty("mail.smtp.sendpartial", "true");

		properties.setProperty("mail.smtp.starttls.enable", "true");
		properties.setProperty("mail.smtp.ssl.protocols", "TLSv1 TLSv1.1 TLSv1.2");

		// host and port are non-null here because the OAuth constructor checked them first.
		properties.setProperty("mail.smtp.host", host);
		properties.setProperty("mail.smtp.port", StringUtils.defaultIfEmpty(port+"", "25"));
		properties.setProperty("mail.smtp.auth", "true");

		// Restricts authentication to XOAUTH2 by disabling the LOGIN and PLAIN mechanisms.
		properties.setProperty("mail.smtp.auth.mechanisms", "XOAUTH2");
		properties.setProperty("mail.smtp.auth.login.disable", "true");
		properties.setProperty("mail.smtp.auth.plain.disable", "true");
		properties.setProperty("mail.smtp.auth.xoauth2.disable", "false");

		// Auth steps appear in debug output, while the password, which holds the token, is kept
		// out of it.
		properties.setProperty("mail.debug.auth", "true");
		properties.setProperty("mail.debug.auth.password", "false");

		return properties;
	}

	private void updateOAuthTokenProperty() {
		// Overwrites the token from any earlier send, both in the mail properties and as the
		// sender's password. The properties are then set back on the sender.
		Properties properties = mailSender.getJavaMailProperties();
		//update token in the properties of the mail sender object
		properties.setProperty("mail.smtp.sasl.mechanisms.oauth2.oauthToken", oAuthAccessToken);
		mailSender.setJavaMailProperties(properties);
		mailSender.setPassword(oAuthAccessToken);
	}

	/**
	 * Leaves mailMessageFactory and the last preparator untouched, so the address helpers still
	 * work but sendMail throws because the sender is gone. oAuthTenantId becomes null, so
	 * authenticate no longer fetches tokens.
	 */
	public void evict() {
		fromEmailAddress = null;
		host = null;
		port = null;

		username = null;
		password = null;

		authenticate = null;

		encrypt = null;

		oAuthTenantId = null;
		oAuthClientId = null;
		oAuthClientSecret = null;
		oAuthAccessToken = null;

		mailSender = null;
	}

	public InternetAddress getFromAddress() {
		return mailMessageFactory.getFromAddress();
	}

	public InternetAddress getToAddress(final String firstName, final String lastName, final String email) throws AddressException {
		return mailMessageFactory.getToAddress(firstName, lastName, email);
	}

	public InternetAddress getToUserAddress(final String firstName, final String lastName, final String email) throws AddressException {
		return mailMessageFactory.getToUserAddress(firstName, lastName, email);
	}

	/**
	 * Each setter replaces the pending preparator and returns this for chaining.
	 */
	public MailSenderFactory setMailMessageWithLogo(final String email, final String topic, final String text) {
		mimeMessagePreparator = mailMessageFactory.makeMailMessageWithLogo(email, topic, text);
		return this;
	}

	public MailSenderFactory setMailMessage(final String email, final String topic, final String text, final boolean isHTML) {
		mimeMessagePreparator = mailMessageFactory.makeMailMessage(email, topic, text, isHTML);
		return this;
	}

	/**
	 * Points the OAuth token requests at another host, such as a local sign-in service. The
	 * default is OAUTH_HOST.
	 */
	public MailSenderFactory setOAuthHost(final String oAuthHost) {
		this.oAuthHost = oAuthHost;
		return this;
	}

	public MailSenderFactory setTestMailMessage(final String toAddress) {
		mimeMessagePreparator = mailMessageFactory.makeTestMailMessage(toAddress);
		return this;
	}

	public void authenticate() {
		// Only the OAuth constructor sets a tenant id, so in basic mode this does nothing.
		if (oAuthTenantId != null) {
			try {
				callOAuthTokenAPI();
			} catch (IOException e) {
				// Network or response-parsing failures become an InternalError with setup
				// guidance; the underlying IOException is not kept as the cause.
				throw new InternalError("Failed to generate OAuth token. " +
					"Please review that you have provided the correct OAuth client id and secret as well as the tenant id. " +
					"Email client administrators should also make sure to provide correct mailbox permission to the account.");
			}
			updateOAuthTokenProperty();
		}
	}

	public void sendMail() {
		// A fresh token is requested before every send; none is cached between calls.
		if (mailSender != null) {
			authenticate();
			mailSender.send(mimeMessagePreparator);
		} else {
			throw new InternalError("Failed to send mail. Mail session does not exist. " +
				"Please check if the mail configurations have been properly set");
		}
	}

	public void sendBatchMails(final MimeMessagePreparator[] mimeMessagePreparators) {
		if (mailSender != null) {
			// One token serves the whole batch, and the stored preparator is not used.
			authenticate();
			mailSender.send(mimeMessagePreparators);
		} else {
			throw new InternalError("Failed to send mail. Mail session does not exist. " +
				"Please check if the mail configurations have been properly set");
		}
	}

	private void callOAuthTokenAPI() throws IOException {
		// The client id and secret are URL-encoded for the form body; the scope constant is
		// inserted as is.
		final String encodedBody =
			String.format("client_id=%s" +
					"&scope=%s" +
					"&client_secret=%s" +
					"&grant_type=client_credentials" +
					"&redirect_uri=http://localhost:8085/oauth/callback",
				URLEncoder.encode(oAuthClientId, StandardCharsets.UTF_8), OAUTH_SCOPES,
				URLEncoder.encode(oAuthClientSecret, StandardCharsets.UTF_8));
		try (final CloseableHttpClient client = HttpClients.createDefault()) {
			// The tenant id becomes a path segment, giving oAuthHost/tenant/oauth2/v2.0/token.
			final HttpPost loginPost = new HttpPost(String.format("%s/%s/%s", oAuthHost, oAuthTenantId, OAUTH_POST));
			loginPost.setEntity(new StringEntity(encodedBody, ContentType.APPLICATION_FORM_URLENCODED));
			loginPost.addHeader(new BasicHeader("cache-control", "no-cache"));

			final CloseableHttpResponse loginResponse = client.execute(loginPost);

			final InputStream inputStream = loginResponse.getEntity().getContent();
			// The whole body is read and parsed as a JSON object of string values. A parse failure
			// is an IOException, so it reaches the handler in authenticate.
			final byte[] response = IOUtils.toByteArray(inputStream);

			final ObjectMapper objectMapper = new ObjectMapper();
			final JavaType type =
				objectMapper.getTypeFactory().constructParametricType(Map.class, String.class, String.class);
			Map<String, String> parsed = objectMapper.readValue(response, type);
			oAuthAccessToken = parsed.get("access_token");
			// A reply without access_token, such as an error response, stops here instead of
			// storing null.
			if (oAuthAccessToken == null) {
				throw new InternalError("Failed to get OAuth access token.");
			}
		}
	}
}
