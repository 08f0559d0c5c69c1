/*
 * Argument guards used by the other classes. Each guard throws IllegalArgumentException, either
 * with the given message or with one built from the value.
 */
package tenx.common.utils;

import java.util.Collection;
import java.util.regex.Pattern;

public class Snippets {
	private static final Pattern UUID_PATTERN = Pattern
			.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

	private Snippets() {
	}

	public static void ThrowIfNull(Object value, String message) {
		if (value == null)
			throw new IllegalArgumentException(message);
	}

	public static boolean IsStringNullOrEmpty(String value) {
		// Whitespace counts as content, so " " passes the empty-string guards.
		return value == null || value.isEmpty();
	}

	public static void ThrowIfNullOrEmptyString(String value, String message) {
		if (IsStringNullOrEmpty(value))
			throw new IllegalArgumentException(message);
	}

	public static void ThrowIfNullOrEmptyCollection(Collection<?> value, String message) {
		if (value == null || value.isEmpty())
			throw new IllegalArgumentException(message);
	}

	/**
	 * min comes first. ThrowIfLessThan(1, 0) throws "0 is less than 1 !", while ThrowIfLessThan(1,
	 * 1) does not.
	 */
	public static void ThrowIfLessThan(int min, int value) {
		if (value < min)
			throw new IllegalArgumentException(value + " is less than " + min + " !");
	}

	public static void ThrowIfNotUuid(String value) {
		// The pattern accepts either letter case and requires the hyphens, so 32 hex digits
		// without them are refused.
		if (value == null || !UUID_PATTERN.matcher(value).matches())
			throw new IllegalArgumentException(value + " is not a valid uuid !");
	}
}
