package dev.belvonia.util;

/** English pluralization for message parts like {@code day}/{@code days}. */
public final class Plural {

	private Plural() {
	}

	/**
	 * Formats a count with the matching word form: {@code of(1, "day", "days")} is
	 * {@code "1 day"}; counts of 1 or -1 take the singular, everything else the plural.
	 *
	 * @param count the count to show
	 * @param singular the word for a count of 1 or -1
	 * @param plural the word for every other count
	 * @return the count and the correct word form
	 */
	public static String of(final long count, final String singular, final String plural) {
		// A count of 0 gives "0 days" and -1 gives "-1 day". Math.abs(Long.MIN_VALUE) stays
		// negative, so that count takes the plural.
		return count + " " + (Math.abs(count) == 1 ? singular : plural);
	}
}
