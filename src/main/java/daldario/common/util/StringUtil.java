package daldario.common.util;

/**
 * String helpers of the common utilities. The shared logic lives in daldario.util.StringUtil.
 */
public class StringUtil {

    /** The platform line separator. */
    public static final String s_SYS_NEWLINE = System.getProperty("line.separator");

    private StringUtil() {}

    /** True when the string is not null and not empty. */
    public static boolean hasChars(String str) {
        return daldario.util.StringUtil.isNotEmpty(str);
    }

    /** Replaces each "{n}" in the message with the n-th parameter. */
    public static String formatMessage(String strMessage, Object... params) {
        return daldario.util.StringUtil.format(strMessage, params);
    }

    /** Appends the formatted message to the builder. */
    public static StringBuilder formatMessage(StringBuilder sb, String strMessage, Object[] params) {
        return daldario.util.StringUtil.format(sb, strMessage, params);
    }

    /** Escapes the five XML special characters; null gives "". */
    public static String sanitizeForXML(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The rightmost n characters. */
    public static String right(String str, int n) {
        return daldario.util.StringUtil.lastChars(str, n);
    }

    /** The leftmost n characters. */
    public static String left(String str, int n) {
        return str.length() > n ? str.substring(0, n) : str;
    }

    /** n tab characters. */
    public static String getTabs(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append('\t');
        }
        return sb.toString();
    }

    /** Joins the strings with the separator. */
    public static String flattenStringArray(String[] arr, String strSeparator) {
        return daldario.util.StringUtil.join(arr, strSeparator);
    }

    /** yes/no, true/false, 1/0; anything else throws NumberFormatException. */
    public static boolean parseBoolean(String str) throws NumberFormatException {
        return daldario.util.StringUtil.parseBoolean(str);
    }

    /** The string without any whitespace characters. */
    public static String removeWhitespace(String str) {
        return str.replaceAll("\\s", "");
    }
}
