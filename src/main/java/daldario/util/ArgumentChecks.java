package daldario.util;

import java.util.Map;

/**
 * Static argument checks. Every failed check throws IllegalArgumentException, and a missing or
 * textless name is reported as "<unknown arg>".
 */
public class ArgumentChecks {

	/** Performs a null check, throwing an exception if argument is null. */
	public static final void checkNotNull(final Object arg, final String strArgName) {
		if (arg == null) {
			String strArgName2 = ArgumentChecks.defaultIfEmpty(strArgName, "<unknown arg>");
			throw new IllegalArgumentException(strArgName2 + " cannot be null.");
		}
	}

	/** Performs a null or empty string check, throwing an exception if argument is  null or empty. */
	public static final void checkNotEmpty(final String str, final String strArgName) {
		if (!StringUtil.hasText(str)) {
			String strArgName2 = ArgumentChecks.defaultIfEmpty(strArgName, "<unknown arg>");
			throw new IllegalArgumentException(strArgName2 + " cannot be null or empty.");
		}
	}

	/** Performs a null or empty map check, throwing an exception if argument is  null or empty. */
	public static final void checkMapNotEmpty(final Map<?, ?> map, final String strArgName) {
		if ((map == null) || map.isEmpty()) {
			String strArgName2 = ArgumentChecks.defaultIfEmpty(strArgName, "<unknown arg>");
			throw new IllegalArgumentException(strArgName2 + " cannot be empty.");
		}
	}

	/** Performs a check if the expression evaluates to true, throwing an exception if it is false. */
	public static final void checkTrue(final boolean expression, final String strName) {
		if (!expression) {
			String strArgName2 = ArgumentChecks.defaultIfEmpty(strName, "<unknown arg>");
			throw new IllegalArgumentException(strArgName2 + " cannot be false.");
		}
	}

	/** Performs a range check. */
	public static final <T extends Object & Comparable<? super T>> void checkInRange(
		final T argument, final T min, final T max, final String strName) {

		// Both bounds are inclusive, so argument equal to min or max passes. A null argument fails
		// here rather than throwing NullPointerException from compareTo.
		if ((argument == null) || (0 > argument.compareTo(min)) || (0 < argument.compareTo(max))) {
			String strMsg = StringUtil.format("{0} cannot be less than {1} or greater than {2}. {0}={3}", new Object[] {ArgumentChecks.defaultIfEmpty(strName, "<unknown arg>"), min, max,
					argument,});
			throw new IllegalArgumentException(strMsg);
		}
	}


	/** Performs a range check. */
	public static final <T extends Object & Comparable<? super T>> void checkAtLeast(
		final T argument, final T min, final String strName) {

		// Only a lower bound is checked, and it is inclusive. A null argument fails the check.
		if ((argument == null) || (0 > argument.compareTo(min))) {
			String strMsg = StringUtil.format("{0} cannot be less than {1}. {0}={2}", new Object[] {ArgumentChecks.defaultIfEmpty(strName, "<unknown arg>"), min, argument,});
			throw new IllegalArgumentException(strMsg);
		}
	}


	/**
	 * Returns an empty string instead of null or a string without text.
	 */
	public static final String nullToEmpty(final String str) {
		// Any input that hasText rejects, including null, comes back as "".
		return defaultIfEmpty(str, "");
	}

	/**
	 * Defaults an empty string to another string.
	 */
	public static final String defaultIfEmpty(final String str, final String defaultStr) {
		// The default is returned as given, so a null default can still yield null.
		return !StringUtil.hasText(str) ? defaultStr : str;
	}
}
