/*
 * Checks four utility helpers against fixed inputs and expected outputs. The helpers cover
 * name-casing conversion and word splitting, layered property lookup from classpath files and
 * system properties, random printable tokens, and entity identifiers of the form simple class
 * name, dash, numeric id. Each test stands alone. Only the properties test touches global state, a
 * system property, which it clears in a finally block.
 */
package com.solmerex.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerex.common.util.entity.EntityIdHelper;
import com.solmerex.common.util.lang.CascadingPropertiesHelper;
import com.solmerex.common.util.lang.NamingStrategyConverter;
import com.solmerex.common.util.lang.NamingStrategyConverter.Casing;
import com.solmerex.common.util.lang.PrintableAsciiTokenGenerator;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

	@Test
	void namingStrategyConversions() {
		// fooBar is split at the lower-to-upper boundary into foo and Bar, which come out
		// upper-cased and joined with an underscore.
		assertEquals("FOO_BAR", NamingStrategyConverter.toUpperUnderscoreDelimited("fooBar"));
		assertEquals("hello-world", NamingStrategyConverter.toSlug("Hello World"));
		assertEquals("helloWorld", NamingStrategyConverter.toLowerCamelCase("hello_world"));
		assertEquals("HelloWorld", NamingStrategyConverter.toUpperCamelCase("hello world"));
		assertEquals("Hello World", NamingStrategyConverter.toTitleCase("hello-world"));
		assertEquals("Hello world", NamingStrategyConverter.toSentenceCase("HELLO_WORLD"));
		assertEquals("hello world", NamingStrategyConverter.toLowerSentenceCase("helloWorld"));
		assertEquals("hello_world", NamingStrategyConverter.toLowerUnderscoreDelimited("Hello World"));
		assertEquals("Hello_world", NamingStrategyConverter.toSentenceUnderscoreDelimited("hello world"));
		assertEquals("Hello_World", NamingStrategyConverter.toTitleUnderscoreDelimited("helloWorld"));
		// Empty input must give an empty string rather than null or an exception.
		assertEquals("", NamingStrategyConverter.toSlug(""));
	}

	@Test
	void namingStrategyWordsAndCasing() {
		// The underscore splits words here, but the hyphen stays inside the second word, so b-c
		// comes back as one word.
		assertArrayEquals(new String[] {"a", "b-c"}, NamingStrategyConverter.getWords("a_b-c"));
		assertArrayEquals(new String[] {"foo", "Bar", "Baz"}, NamingStrategyConverter.getWords("fooBarBaz"));
		assertArrayEquals(new String[] {"Hello", "world"}, NamingStrategyConverter.getWords("Hello world"));
		// An all-capital run has no lower-to-upper boundary, so it stays a single word.
		assertArrayEquals(new String[] {"HELLOWORLD"}, NamingStrategyConverter.getWords("HELLOWORLD"));
		// Whitespace-only input yields an empty array, not one empty word.
		assertArrayEquals(new String[] {}, NamingStrategyConverter.getWords("   "));
		// Digits and the underscore do not change the result: FOO_1 still counts as upper case.
		assertEquals(Casing.UPPER, NamingStrategyConverter.getCasing("FOO_1"));
		assertEquals(Casing.LOWER, NamingStrategyConverter.getCasing("foo bar"));
		assertEquals(Casing.SENTENCE, NamingStrategyConverter.getCasing("Hello world"));
		assertEquals(Casing.TITLE, NamingStrategyConverter.getCasing("Hello World"));
		assertEquals(Casing.CAMEL, NamingStrategyConverter.getCasing("helloWorld"));
		// With no letters at all no casing can be found, and the result is null.
		assertEquals(null, NamingStrategyConverter.getCasing(" "));
	}

	@Test
	void cascadingPropertiesPreferSystemThenLaterFilesThenDefault() {
		// The constructor must tolerate the missing third file without failing.
		CascadingPropertiesHelper helper =
				new CascadingPropertiesHelper("cascade-first.properties", "cascade-second.properties", "missing.properties");
		// shared is defined in both files, and the file later in the argument list wins, giving
		// second.
		assertEquals("second", helper.getProperty("shared"));
		assertEquals("one", helper.getProperty("onlyFirst"));
		assertEquals("fallback", helper.getProperty("absent", "fallback"));
		assertEquals(12, helper.getPropertyAsInteger("number"));
		assertEquals(7, helper.getPropertyAsInteger("absent", 7));
		assertEquals(Boolean.TRUE, helper.getPropertyAsBoolean("flag"));
		// A present but non-numeric value lets the parse error propagate instead of returning
		// null.
		assertThrows(NumberFormatException.class, () -> helper.getPropertyAsInteger("notANumber"));
		// The helper was built before this property existed, yet it returns the system value, so
		// system properties are consulted at lookup time and override every file.
		System.setProperty("shared", "system");
		try {
			assertEquals("system", helper.getProperty("shared"));
		} finally {
			System.clearProperty("shared");
		}
	}

	@Test
	void tokensArePrintableOrAlphanumeric() {
		PrintableAsciiTokenGenerator generator = new PrintableAsciiTokenGenerator();
		String token = generator.generate(500);
		assertEquals(500, token.length());
		// 33 to 126 inclusive is printable ASCII without space (32) and DEL (127). The token
		// doubles as the failure message, so a stray character can be seen.
		assertTrue(token.chars().allMatch(c -> c >= 33 && c <= 126), token);
		assertTrue(generator.generateAlphanumeric(500).matches("[A-Za-z0-9]{500}"));
		// The seeded constructor and the no-argument generate are checked for length only; 40 is
		// the length generate gives without an argument.
		assertEquals(40, new PrintableAsciiTokenGenerator(42L).generate().length());
		assertEquals("", generator.generate(0));
		// A negative length fails with NegativeArraySizeException, the error raised when an array
		// of that size is allocated.
		assertThrows(NegativeArraySizeException.class, () -> generator.generate(-1));
	}

	/**
	 * Minimal entity whose simple class name and private Long id the helper turns into an
	 * identifier, with no getter offered.
	 */
	static class Order {
		private Long id;

		Order(Long id) {
			this.id = id;
		}
	}

	@Test
	void entityIdsRoundTrip() {
		assertEquals("Order-42", EntityIdHelper.getUniversalIdentifier(new Order(42L)));
		// The class-and-id overload takes a plain int and builds the same Order-N form without
		// needing an instance.
		assertEquals("Order-7", EntityIdHelper.getUniversalIdentifier(Order.class, 7));
		assertEquals(42L, EntityIdHelper.getLongIdFromObjectId("Order-42"));
		// A plain Object has no id field, and an Order with a null id has no value; both are
		// refused with UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> EntityIdHelper.getUniversalIdentifier(new Object()));
		assertThrows(UnsupportedOperationException.class, () -> EntityIdHelper.getUniversalIdentifier(new Order(null)));
		// A missing dash, two dashes and a non-numeric tail each fail with
		// IllegalArgumentException, and the input string is used as the failure message.
		for (String invalid : new String[] {"Order", "Order-4-2", "Order-x"}) {
			assertThrows(IllegalArgumentException.class, () -> EntityIdHelper.getLongIdFromObjectId(invalid), invalid);
		}
	}
}
