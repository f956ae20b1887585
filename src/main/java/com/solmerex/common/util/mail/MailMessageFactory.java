/*
 * Produces Spring MimeMessagePreparator callbacks and sender or recipient InternetAddress objects
 * for outgoing mail, using an app name and sender address fixed at construction. The preparators
 * only capture their arguments; the MimeMessage is filled when a mail sender later runs the
 * callback, so header problems surface at send time. The recipient helpers reject blank input,
 * trim the address, attach a display name and validate it before returning.
 */
package com.solmerex.common.util.mail;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;

public class MailMessageFactory {

	private final String appName;
	private final String fromEmailAddress;

	private static final Logger LOGGER = LoggerFactory.getLogger(MailMessageFactory.class);


	public MailMessageFactory(final String appName, final String fromEmailAddress) {
		this.appName = appName;
		this.fromEmailAddress = fromEmailAddress;
	}

	/**
	 * With appName "Payroll", topic "Reset" becomes "Reset - Payroll"; a null or empty appName
	 * leaves the topic unchanged.
	 */
	private String getSubject(final String topic) {
		if (StringUtils.isEmpty(appName)) {
			return topic;
		} else {
			return topic + " - " + appName;
		}
	}

	public MimeMessagePreparator makeMailMessage(final String email, final String topic, final String text, final boolean isHTML) {
		final String subject = getSubject(topic);
		return (message -> {
			// The true flag makes the message multipart.
			final MimeMessageHelper messageHelper = new MimeMessageHelper(message, true);
			messageHelper.setFrom(fromEmailAddress);
			messageHelper.setTo(email);
			messageHelper.setSubject(subject);

			/* Sets the body, as HTML when isHTML is true, otherwise as plain text. */
			messageHelper.setText(text, isHTML);
		});
	}

	public MimeMessagePreparator makeMailMessageWithLogo(final String email, final String topic, final String text) {
		final String subject = getSubject(topic);
		// The address is stored as given without validation; inside the callback its string form
		// is used as the recipient.
		final InternetAddress internetAddress = new InternetAddress();
		internetAddress.setAddress(email);
		return (message -> {
			/*
			 * use the 'true' flag to indicate a multipart message
			 */
			final MimeMessageHelper messageHelper = new MimeMessageHelper(message, true);
			messageHelper.setFrom(fromEmailAddress);
			messageHelper.setTo(String.valueOf(internetAddress));
			messageHelper.setSubject(subject);
			// Always sent as HTML.
			messageHelper.setText(text, true);
		});
	}

	public MimeMessagePreparator makeTestMailMessage(final String toAddress) {
		return (message -> {
			final MimeMessageHelper messageHelper = new MimeMessageHelper(message, true);
			// Unlike the other preparators, the sender here comes from getFromAddress, so it
			// carries the app name as display name and is built when the callback runs.
			messageHelper.setFrom(getFromAddress());
			messageHelper.setTo(toAddress);
			messageHelper.setSubject("Test Email");
			// The one-argument setText sends plain text.
			messageHelper.setText("This is a test email sent from " + appName);
		});
	}

	public InternetAddress getFromAddress() {
		InternetAddress fromAddress = new InternetAddress();
		// StringUtils.trim removes surrounding whitespace and maps null to null.
		String email = StringUtils.trim(fromEmailAddress);
		fromAddress.setAddress(email);
		try {
			// UTF-8 is always supported by the platform, so the catch only logs, and the address
			// would be returned without a display name.
			fromAddress.setPersonal(appName, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(String.format("MailMessageFactory caught on exception while setting the App name to the 'from address': %s", e));
		}
		return fromAddress;
	}

	public InternetAddress getToAddress(final String firstName, final String lastName, final String email) throws AddressException {
		InternetAddress toAddress = new InternetAddress();
		// A null or blank email fails before any address is set, and the error message includes
		// the person's names.
		if (StringUtils.isBlank(email))
		{
			throw new AddressException(String.format("The employee's (%s %s's) email address has not been set", firstName, lastName));
		}
		toAddress.setAddress(StringUtils.trim(email));
		try {
			toAddress.setPersonal(firstName + " " + lastName, StandardCharsets.UTF_8.name());
		}
		catch (UnsupportedEncodingException e) {
			LOGGER.error(String.format("MailMessageFactory caught on exception while setting the employee's name to the 'from address': %s", e));
		}

		try{
			// validate checks address syntax. A failure is rethrown with the untrimmed input and
			// the names, without the original exception as cause.
			toAddress.validate();
		}
		catch (AddressException e) {
			throw new AddressException(String.format("The email address '%s' for %s %s is invalid", email, firstName, lastName));
		}
		return toAddress;
	}

	/**
	 * Same steps and failure rules as getToAddress; only the error wording refers to a user.
	 */
	public InternetAddress getToUserAddress(final String firstName, final String lastName, final String email) throws AddressException {
		InternetAddress toUserAddress = new InternetAddress();
		if (StringUtils.isBlank(email))
		{
			throw new AddressException(String.format("The user's (%s %s's) email address has not been set", firstName, lastName));
		}
		toUserAddress.setAddress(StringUtils.trim(email));
		try {
			toUserAddress.setPersonal(firstName + " " + lastName, StandardCharsets.UTF_8.name());
		}
		catch (UnsupportedEncodingException e) {
			LOGGER.error(String.format("MailMessageFactory caught on exception while setting the user's name to the 'from address': %s", e));
		}

		try{
			toUserAddress.validate();
		}
		catch (AddressException e) {
			throw new AddressException(String.format("The email address '%s' for %s %s is invalid", email, firstName, lastName));
		}
		return toUserAddress;
	}
}
