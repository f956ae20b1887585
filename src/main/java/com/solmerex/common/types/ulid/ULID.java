package com.solmerex.common.types.ulid;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * A 128-bit ULID: 48 bits of milliseconds since the epoch followed by 80 random bits. Its text form
 * is the 26-character Crockford base32 string, which sorts the same way as the bits.
 */
public final class ULID implements Serializable, Comparable<ULID> {

	private static final String ENCODING = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
	private static final int TEXT_LENGTH = 26;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final long mostSignificantBits;
	private final long leastSignificantBits;

	public ULID(long mostSignificantBits, long leastSignificantBits) {
		this.mostSignificantBits = mostSignificantBits;
		this.leastSignificantBits = leastSignificantBits;
	}

	/**
	 * The time takes the upper 48 bits; the low 16 bits of the first half and the whole second
	 * half are random.
	 */
	public static ULID randomULID() {
		long time = System.currentTimeMillis();
		return new ULID((time << 16) | (RANDOM.nextInt() & 0xFFFFL), RANDOM.nextLong());
	}

	/**
	 * Reads the 26-character text form, ignoring case. The first character carries only 3 bits, so
	 * it must be 0 to 7.
	 */
	public static ULID fromString(CharSequence text) {
		if (text == null || text.length() != TEXT_LENGTH || text.charAt(0) > '7') {
			throw new IllegalArgumentException("Invalid ULID [" + text + "]");
		}
		long msb = 0;
		long lsb = 0;
		for (int i = 0; i < TEXT_LENGTH; i++) {
			int value = ENCODING.indexOf(Character.toUpperCase(text.charAt(i)));
			if (value < 0) {
				throw new IllegalArgumentException("Invalid ULID [" + text + "]");
			}
			msb = (msb << 5) | (lsb >>> 59);
			lsb = (lsb << 5) | value;
		}
		return new ULID(msb, lsb);
	}

	public long getMostSignificantBits() {
		return mostSignificantBits;
	}

	public long getLeastSignificantBits() {
		return leastSignificantBits;
	}

	@Override
	public String toString() {
		char[] chars = new char[TEXT_LENGTH];
		long msb = mostSignificantBits;
		long lsb = leastSignificantBits;
		for (int i = TEXT_LENGTH - 1; i >= 0; i--) {
			chars[i] = ENCODING.charAt((int) (lsb & 31));
			lsb = (lsb >>> 5) | (msb << 59);
			msb >>>= 5;
		}
		return new String(chars);
	}

	@Override
	public int compareTo(ULID other) {
		int result = Long.compareUnsigned(mostSignificantBits, other.mostSignificantBits);
		return result != 0 ? result : Long.compareUnsigned(leastSignificantBits, other.leastSignificantBits);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ULID)) return false;
		ULID that = (ULID) o;
		return mostSignificantBits == that.mostSignificantBits && leastSignificantBits == that.leastSignificantBits;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mostSignificantBits) * 31 + Long.hashCode(leastSignificantBits);
	}
}
