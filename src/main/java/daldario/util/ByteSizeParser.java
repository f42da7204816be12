package daldario.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ByteSizeParser {

	/**
	 * Parse a number of bytes into bytes.
	 * @param strNumberOfBytes
	 *            the number of bytes.  This can include a unit of measure such as KB or MB.
	 * @return long
	 * @throws NumberFormatException
	 */
	public static long parseByteSize(final String strNumberOfBytes) throws NumberFormatException {
		if (strNumberOfBytes == null) {
			throw new IllegalArgumentException("strNumberOfBytes cannot be null");
		}

		String strInput = StringUtil.trim(strNumberOfBytes);

		// "-1" is passed through as -1 before any parsing.
		if ("-1".equalsIgnoreCase(strInput)) {
			return -1;
		}

		// The unit must follow the number directly. "10 KB" leaves " KB", which matches no unit.
		Pattern pattern = Pattern.compile("([0-9\\.]*)(.*)?", Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(strInput);

		if (!matcher.find() || (matcher.groupCount() != 2)) {
			throw new NumberFormatException("Cannot parse " + strInput);
		}

		// if this is invalid it needs to bubble up
		double value = Double.parseDouble(matcher.group(1));

		String strUom = matcher.group(2);

		if (!StringUtil.hasText(strUom) || "bytes".equalsIgnoreCase(strUom)) {
			// value is in bytes already
			return (long) value;
		} else if ("KB".equalsIgnoreCase(strUom)) {
			// Fractional bytes are truncated, so "1.5KB" gives 1536.
			return (long) (value * 1024);
		} else if ("MB".equalsIgnoreCase(strUom)) {
			return (long) (value * (1024 * 1024));
		} else if ("GB".equalsIgnoreCase(strUom)) {
			return (long) (value * (1024L * 1024 * 1024));
		} else if ("TB".equalsIgnoreCase(strUom)) {
			return (long) (value * (1024L * 1024 * 1024 * 1024));
		}

		throw new NumberFormatException("Invalid unit of measure: " + strInput);
	}
}
