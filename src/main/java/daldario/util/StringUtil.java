package daldario.util;

/**
 * String helpers used by the logger, the configuration readers and the Atlas client.
 */
public class StringUtil {

	/** True when the string is not null and not empty. */
	public static boolean isNotEmpty(final String str) {
		return str != null && str.length() > 0;
	}

	/** True when the string is not null and holds at least one non-whitespace character. */
	public static boolean hasText(final String str) {
		return str != null && str.trim().length() > 0;
	}

	/** Null-safe trim. */
	public static String trim(final String str) {
		return str == null ? null : str.trim();
	}

	/**
	 * Replaces each "{n}" in the pattern with the n-th argument; placeholders without a matching
	 * argument are left as they are.
	 */
	public static String format(final String strPattern, final Object... args) {
		return format(new StringBuilder(), strPattern, args).toString();
	}

	/** Appends the formatted pattern to the builder and returns the builder. */
	public static StringBuilder format(final StringBuilder sb, final String strPattern, final Object[] args) {
		if (strPattern == null) {
			return sb;
		}
		int i = 0;
		final int len = strPattern.length();
		while (i < len) {
			final char c = strPattern.charAt(i);
			final int end = (c == '{' && args != null) ? strPattern.indexOf('}', i) : -1;
			if (end > i + 1 && strPattern.substring(i + 1, end).matches("[0-9]{1,9}")) {
				final int idx = Integer.parseInt(strPattern.substring(i + 1, end));
				if (idx < args.length) {
					sb.append(args[idx]);
					i = end + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb;
	}

	/** Joins the elements' string forms with the separator; null gives "". */
	public static String join(final Object[] arr, final String strSeparator) {
		final StringBuilder sb = new StringBuilder();
		if (arr != null) {
			for (int i = 0; i < arr.length; i++) {
				if (i > 0) {
					sb.append(strSeparator);
				}
				sb.append(arr[i]);
			}
		}
		return sb.toString();
	}

	/** Right-justifies in a field of n spaces, keeping the rightmost n characters. */
	public static String padLeft(final String str, final int n) {
		return padLeft(str, n, ' ');
	}

	/** Right-justifies in a field of n pad characters, keeping the rightmost n characters. */
	public static String padLeft(final String str, final int n, final char cPad) {
		final StringBuilder sb = new StringBuilder();
		for (int i = str.length(); i < n; i++) {
			sb.append(cPad);
		}
		return sb.append(lastChars(str, n)).toString();
	}

	/** Left-justifies in a field of n spaces, keeping the leftmost n characters. */
	public static String padRight(final String str, final int n) {
		final StringBuilder sb = new StringBuilder(str.length() > n ? str.substring(0, n) : str);
		while (sb.length() < n) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/** The rightmost n characters (the whole string when shorter). */
	public static String lastChars(final String str, final int n) {
		return str.length() > n ? str.substring(str.length() - n) : str;
	}

	/**
	 * Parses true/yes/y/1 and false/no/n/0, ignoring case and surrounding blanks.
	 * @throws NumberFormatException for any other value.
	 */
	public static boolean parseBoolean(final String str) throws NumberFormatException {
		final String s = trim(str);
		if ("true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s) || "1".equals(s)) {
			return true;
		}
		if ("false".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s) || "n".equalsIgnoreCase(s) || "0".equals(s)) {
			return false;
		}
		throw new NumberFormatException("Cannot convert to boolean: " + str);
	}
}
