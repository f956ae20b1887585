/*
 * Generates random tokens from a SecureRandom, drawing each character independently from either
 * printable ASCII without the space character or the 62 letters and digits. Both forms default to
 * 40 characters.
 */
package com.solmerex.common.util.lang;

import java.security.SecureRandom;
import java.util.Random;

import org.hibernate.internal.util.BytesHelper;

public class PrintableAsciiTokenGenerator {

	private static final int DEFAULT_TOKEN_LENGTH = 40;
	private static final int ASCII_MIN = 33;
	private static final int ASCII_MAX = 126;
	/**
	 * 126 - 33 + 1 = 94 possible characters.
	 */
	private static final int ASCII_RANGE_SIZE = ASCII_MAX - ASCII_MIN + 1;
	private static final char[] ALNUM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
			.toCharArray();
	private static final int ALNUM_LENGTH = ALNUM_CHARS.length;

	private Random random;

	public PrintableAsciiTokenGenerator() {
		random = new SecureRandom();
	}

	public PrintableAsciiTokenGenerator(long salt) {
		// The salt's bytes are passed to SecureRandom as its seed.
		random = new SecureRandom(BytesHelper.fromLong(salt));
	}

	public String generate() {
		return generate(DEFAULT_TOKEN_LENGTH);
	}

	public String generate(int length) {
		// Length 0 gives an empty string; a negative length fails when the array is created.
		char[] tokenChars = new char[length];
		for (int i = 0; i < length; i++) {
			// nextInt(94) yields 0..93, which the shift by 33 maps onto 33..126.
			tokenChars[i] = (char) (random.nextInt(ASCII_RANGE_SIZE) + ASCII_MIN);
		}
		return new String(tokenChars);
	}

	public String generateAlphanumeric() {
		return generateAlphanumeric(DEFAULT_TOKEN_LENGTH);
	}

	public String generateAlphanumeric(int length) {
		char[] tokenChars = new char[length];
		for (int i = 0; i < length; i++) {
			tokenChars[i] = ALNUM_CHARS[random.nextInt(ALNUM_LENGTH)];
		}
		return new String(tokenChars);
	}

}
