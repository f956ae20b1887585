package com.solmerex.common.util.lang;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * The <code>NamingStrategyConverter</code> class provides the applying naming strategy rules
 * to String instances. The <code>getWords</code> function parses words out of a given
 * string representing different naming strategies: various camel cases ("textAbc"), title case ("Text Abc"),
 * sentence case ("Text abc"), uppercase ("TEXT ABC"), lowercase ("text abc").
 *
 * It is then possible to chain this class with various naming strategy converters to transform
 * a given text into another naming strategy. Simply pass in any input naming strategy text to achieve
 * the standard naming strategy conversion.
 * </p>
 */
public final class NamingStrategyConverter {
	
	/**
	 * Any character outside ASCII letters and digits counts as a delimiter, including spaces and
	 * accented letters.
	 */
	private static final String RE_DELIMITER = "([^a-zA-Z0-9])";
	private static final Pattern DELIMITER_MATCHER = Pattern.compile(RE_DELIMITER);
	
	/**
	 * <p>
	 * The <code>Casing</code> enum defines the various possible text casing styles available, including:
	 * uppercase, lowercase, camel case, title case, and sentence case.
	 * </p>
	 */
	public enum Casing {
		UPPER, LOWER, SENTENCE, TITLE, CAMEL;
	}
	
	/**
	 * <p>
	 * Private NamingStrategyConverter constructor
	 * </p>
	 */
	private NamingStrategyConverter() {
		// Do nothing
	}
	
	/**
	 * <p>
	 * Returns the words in the given string as an array of words split by the first non-alphanumeric
	 * character found, or by camel case boundaries when there is no such character.
	 * </p>
	 * 
	 * @param str string
	 * @return array of word strings (without corresponding delimiters)
	 */
	public static String[] getWords(String str) {
		if (StringUtils.isBlank(str)) {
			return new String[] {};
		}
		
		// Only the first delimiter found is used. For example, "a_b-c" gives the words "a" and
		// "b-c".
		final String delimiter = getDelimiter(str);
		// The delimiter and casing are read from the untrimmed text. So " fooBar" takes the
		// leading space as delimiter and yields the single word "fooBar".
		final Casing casing = getCasing(str);
		
		String workStr = str.trim();
		
		String[] rawSplit = null;
		if (delimiter.equals("")) {
			rawSplit = getWordsEmptyDelimiter(casing, workStr);
		}
		else {
			// Quoting makes "." or "|" split literally. Doubled delimiters leave empty inner
			// words, so "a__b" gives "a", "", "b". Trailing empty words are dropped.
			rawSplit = workStr.split(Pattern.quote(delimiter));
		}
		
		return rawSplit;
	}

	private static String[] getWordsEmptyDelimiter(Casing casing, String workStr) {
		String[] rawSplit;
		// Without a delimiter, uniform or sentence-cased text stays one word. Camel or title text
		// splits at case changes, so "fooBar" gives "foo" and "Bar".
		if (Casing.UPPER.equals(casing) || Casing.LOWER.equals(casing) || Casing.SENTENCE.equals(casing)) {
			rawSplit = new String[] { workStr };
		}
		else {
			rawSplit = StringUtils.splitByCharacterTypeCamelCase(workStr);
		}
		return rawSplit;
	}
	
	/**
	 * <p>
	 * Returns the delimiter of the given string, which is the first non-alphanumeric character found.
	 * If there is no non-alphanumeric character, an empty string is returned.
	 * For the calculation of the empty delimiter for camel cases,
	 * please see the <code>NamingStrategyConverter.getWords</code> function.
	 * </p>
	 * 
	 * @param str string
	 * @return delimiter string
	 */
	public static String getDelimiter(final String str) {
		if (StringUtils.isBlank(str)) {
			return "";
		}
		Matcher m = DELIMITER_MATCHER.matcher(str);
		String delimiter = "";
		if (m.find()) {
			delimiter = m.group();
		}
		return delimiter;
	}
	
	/**
	 * <p>
	 * Calculates the casing type for the given string. If the string is lowercase, uppercase, title case, or sentence case,
	 * then the corresponding enum type is returned. Otherwise by default, camel case is returned, and it is then
	 * the responsibility of the caller to determine if the string is a specific camel case variant (upper, lower, etc.)
	 * </p>
	 * 
	 * @param str string
	 * @return casing type enum
	 */
	public static Casing getCasing(String str) {
		// Blank text gives null, which callers of the casing must handle.
		if (StringUtils.isBlank(str)) {
			return null;
		}
		
		String upperCase = str.toUpperCase();
		String lowerCase = str.toLowerCase();

		// Text with no cased letters, such as "123", equals its uppercase form and counts as
		// UPPER.
		if (str.equals(upperCase)) {
			return Casing.UPPER;

		} else if (str.equals(lowerCase)) {
			return Casing.LOWER;

		} else if (str.charAt(0) == upperCase.charAt(0)) {
			return getCasingInitialUpper(str, lowerCase);
			
		} else {
			return Casing.CAMEL;
		}
	}

	/**
	 * <p>
	 * Private function that checks whether the string is in sentence case or title case, by comparing everything after the first letter
	 * with its lowercase version.
	 * </p>
	 * 
	 * @param str the string to check
	 * @param lowerCase the lowercase version of string, in which the first letter is not capitalized 
	 * @return sentence case, if the first letter is capitalized and subsequent letters are all lowercase; otherwise, returns title case
	 */
	private static Casing getCasingInitialUpper(String str, String lowerCase) {
		// "Hello world" gives SENTENCE and "Hello World" gives TITLE.
		return str.substring(1).equals(lowerCase.substring(1))?
				Casing.SENTENCE : Casing.TITLE;
	}
	
	/**
	 * <p>
	 * Performs the title case word capitalization on the given string.
	 * Only the first letter in the word is capitalized - all other letters are converted to lowercase.
	 * </p>
	 * 
	 * @param str string
	 * @return the word with first letter capitalized and the rest in lowercase
	 */
	public static String capitalize(String str) {
		if (StringUtils.isBlank(str)) {
			return "";
		}
		// Any capitals after the first letter are lowered, so "mcDONALD" becomes "Mcdonald". Blank
		// input, including an empty word, gives "".
		return Character.toTitleCase(str.charAt(0)) +
				str.toLowerCase().substring(1);
	}

	/**
	 * <p>
	 * The <code>toNamingStrategy</code> function converts the given naming strategy text (representing any naming strategy format)
	 * configured by the delimiter and the casing strategy.
	 * </p>
	 * 
	 * @param str naming to transform
	 * @param delimiter used to join the words
	 * @param casing applied to the words
	 * @return transformed naming strategy string
	 */
	public static String toNamingStrategy(final String str, final String delimiter, final Casing casing) {
		// Blank but non-empty text reaches getWords, which returns no words, so the result is
		// still "".
		if (str == null || str.length() == 0) {
			return "";	
		}
		
		final String[] words = getWords(str);
		// The array from getWords is new on each call, so mutating it in place affects no caller.
		caseWords(casing, words);
		return StringUtils.join(words, delimiter);
	}
	
	/**
	 * <p>
	 * The <code>caseWords</code> function transforms the given words in the array to the desired transformation <code>Casing</code> type.
	 * The original string array is then mutated.
	 * </p>
	 * 
	 * @param casing to transform
	 * @param words to mutate
	 */
	private static void caseWords(final Casing casing, String[] words) {
		int len = words.length;
		for (int i = 0; i < len; i++) {
			// Convert each word to proper capitalization
			switch (casing) {
			// For "foo bar baz" this gives "foo", "Bar", "Baz".
			case CAMEL:
				if (i == 0) {
					words[i] = words[i].toLowerCase();
				}
				else {
					words[i] = capitalize(words[i]);
				}
				break;
			case SENTENCE:
				if (i == 0) {
					words[i] = capitalize(words[i]);
				}
				else {
					words[i] = words[i].toLowerCase();
				}
				break;
			case TITLE:
				words[i] = capitalize(words[i]);
				break;
			case LOWER:
				words[i] = words[i].toLowerCase();
				break;
			case UPPER:
				words[i] = words[i].toUpperCase();
				break;
			// A null casing throws NullPointerException at the switch whenever there is at least
			// one word, so this branch is never reached for null.
			default:
				break;
			}
		}
	}
	
	/**
	 * <p>
	 * Converts the entire given string to lowercase camel case style format, meaning the entire word is lowercase with the first letter capitalized
	 * except for the first word. Each word is split by any non-alphanumeric character, and so input words are joined by an empty string.
	 * </p>
	 * 
	 * @param str string
	 * @return lowercase camel case string
	 */
	public static String toLowerCamelCase(final String str) {
		// For example, "hello_world" and "Hello World" both become "helloWorld".
		return toNamingStrategy(str, "", Casing.CAMEL);
	}
	
	/**
	 * <p>
	 * Converts the entire given string to uppercase camel case style format (or title case), where each word is capitalized and all letters are concatenated without any delimiter.
	 * </p>
	 * 
	 * @param str string
	 * @return uppercase camel case (title case) string
	 */
	public static String toUpperCamelCase(final String str) {
		return toNamingStrategy(str, "", Casing.TITLE);
	}
	
	/**
	 * <p>
	 * Converts the entire given string to sentence case style format, meaning the first letter of the first word is capitalized and the rest of the letters are lowercased.
	 * Each word in the string is split by non-alphanumeric characters and so are all joined by a space.
	 * </p>
	 * 
	 * @param str string
	 * @return sentence case string
	 */
	public static String toSentenceCase(final String str) {
		return toNamingStrategy(str, " ", Casing.SENTENCE);
	}
	
	/**
	 * <p>
	 * Converts the entire given string to title case (uppercase camel case) style format, meaning the first letter of each word is capitalized and the rest of the letters are lowercased.
	 * Each word in the string is split by non-alphanumeric characters and so are all joined by a space.
	 * </p>
	 * 
	 * @param str string
	 * @return title case case string
	 */
	public static String toTitleCase(final String str) {
		return toNamingStrategy(str, " ", Casing.TITLE);
	}
	
	/**
	 * <p>
	 * Converts the entire given string to lowercase sentence case style format, meaning all words are lowercase and simply the words are split by spaces.
	 * Each word in the string is split by non-alphanumeric characters and so are all joined by a space.
	 * </p>
	 * 
	 * @param str string
	 * @return lowercase sentence case string
	 */
	public static String toLowerSentenceCase(final String str) {
		return toNamingStrategy(str, " ", Casing.LOWER);
	}
	
	/**
	 * <p>
	 * Converts the entire given string to uppercase underscore case style format, meaning all letters are uppercase and words are split by underscores.
	 * </p>
	 * 
	 * @param str string
	 * @return upper underscore case string
	 */
	public static String toUpperUnderscoreDelimited(final String str) {
		// For example, "fooBar" becomes "FOO_BAR".
		return toNamingStrategy(str, "_", Casing.UPPER);
	}
	
	/**
	 * <p>
	 * Converts the entire given string to lowercase underscore case style format, meaning all letters are lowercase and words are split by underscores.
	 * </p>
	 * 
	 * @param str string
	 * @return lower underscore case string
	 */
	public static String toLowerUnderscoreDelimited(final String str) {
		return toNamingStrategy(str, "_", Casing.LOWER);
	}
	
	/**
	 * <p>
	 * Converts the entire given string to sentence case underscore case style format, meaning the first word is capitalized in addition to being separated by underscores.
	 * </p>
	 * 
	 * @param str string
	 * @return sentence underscore case string
	 */
	public static String toSentenceUnderscoreDelimited(final String str) {
		return toNamingStrategy(str, "_", Casing.SENTENCE);
	}
	
	/**
	 * <p>
	 * Converts the entire given string to title case underscore case style format, meaning all words are capitalized in addition to being separated by underscores.
	 * </p>
	 * 
	 * @param str string
	 * @return title underscore case string
	 */
	public static String toTitleUnderscoreDelimited(final String str) {
		return toNamingStrategy(str, "_", Casing.TITLE);
	}
	
	/**
	 * <p>
	 * Converts the entire given string to slug format, meaning all words are lowercase with dashes separating different words.
	 * This is the same as the lowercase dash delimited format.
	 * </p>
	 * 
	 * @param str string
	 * @return slug case string
	 */
	public static String toSlug(final String str) {
		// For example, "Hello World" becomes "hello-world".
		return toNamingStrategy(str, "-", Casing.LOWER);
	}
	
}
