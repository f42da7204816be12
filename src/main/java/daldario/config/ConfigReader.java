package daldario.config;

import daldario.util.StringUtil;

import java.io.IOException;

/**
 * A configuration property reader helper class.
 *
 * @see ConfigSource
 */
public class ConfigReader {
  /**
   * Convenience method that gets the value of a string property from a
   * <code>ConfigSource</code>. If the specified property cannot be found,
   * the specified default value is returned.
   * @param source the source of the property to retrieve
   * @param strSection the section to look for the property in
   * @param strName the name of the property to retrieve
   * @param strDefault the value to return if the property is not found
   * @return the value of the specified configuration property
   */
  public static String getString(ConfigSource source, String strSection, String strName, String strDefault) {
    // The property path is the section and name joined by a dot; section "binary" and name "port"
    // give "binary.port".
    return source.getValue(strSection + "." + strName, strDefault);
  }

  /**
   * Convenience method that gets the value of a string property from a
   * <code>ConfigSource</code>, converts it to an int, and returns it.
   * If the specified property cannot be found, the specified default value
   * is returned.
   * @param source the source of the property to retrieve
   * @param strSection the section to look for the property in
   * @param strName the name of the property to retrieve
   * @param iDefault the value to return if the property is not found
   * @return the value of the specified configuration property
   * @exception IOException if the property value could not be converted to an int.
   */
  public static int getInt(ConfigSource source, String strSection, String strName, int iDefault)
    throws IOException {
    String strValue;
    // The default is passed as its decimal string so it goes through the same parse as a
    // configured value; 8080 becomes "8080".
    strValue = source.getValue(strSection + "." + strName, "" + iDefault);
    try {
      return Integer.parseInt(strValue);
    } catch (NumberFormatException e) {
      // A NumberFormatException is rethrown as IOException, so a malformed value is handled like
      // any other configuration read failure; the message names the path and the raw value.
      throw new IOException(StringUtil.format(
        "Value for {0}.{1} cannot be converted to int: {2}",
        strSection, strName, strValue
      ));
    }
  }

  /**
   * Convenience method that gets the value of a string property from a
   * <code>ConfigSource</code>, converts it to a boolean, and returns it.
   * If the specified property cannot be found, the specified default value
   * is returned.
   * @param source the source of the property to retrieve
   * @param strSection the section to look for the property in
   * @param strName the name of the property to retrieve
   * @param blnDefault the value to return if the property is not found
   * @return the value of the specified configuration property
   * @exception IOException if the property value could not be converted to a boolean.
   */
  public static boolean getBoolean(ConfigSource source, String strSection, String strName, boolean blnDefault)
    throws IOException {
    String strValue;
    // The default is passed as "true" or "false", which the checks below always accept.
    strValue = source.getValue(strSection + "." + strName, blnDefault ? "true" : "false");
    // Matching ignores case: true, 1, y and yes give true; false, 0, n and no give false. Any
    // other value, including an empty string, throws IOException.
    if (strValue.equalsIgnoreCase("true") ||
        strValue.equalsIgnoreCase("1") ||
        strValue.equalsIgnoreCase("y") ||
        strValue.equalsIgnoreCase("yes")) {
      return true;
    }
    if (strValue.equalsIgnoreCase("false") ||
        strValue.equalsIgnoreCase("0") ||
        strValue.equalsIgnoreCase("n") ||
        strValue.equalsIgnoreCase("no")) {
      return false;
    }
    throw new IOException(StringUtil.format(
      "Value for {0}.{1} cannot be converted to boolean: {2}",
      strSection, strName, strValue
    ));
  }
}
