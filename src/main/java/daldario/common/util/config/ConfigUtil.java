package daldario.common.util.config;

import daldario.common.util.StringUtil;

import java.io.IOException;

/**
 * ConfigUtil is class of helper methods for the common configuration support classes.
 */
public class ConfigUtil
{

	/**
	 * Returns the value associated with the given section and key as a String or the default
	 * value if the associated property does not exist.
	 *
	 * @param configSource Source to get the information from.
	 * @param strSection
	 * @param strKey
	 * @param strDefault
	 * @return the value.
	 */
	public static String getValueString(ConfigSource configSource, String strSection, String strKey, String strDefault)
	{
		// Keys are joined as "section.key", the layout ConfigSourceFileINI produces.
		return configSource.getProperty(strSection+"."+strKey, strDefault);
	}

	/**
	 * Returns the value associated with the given section and key as an integer or throws
	 * an exception if the value cannot be converted to an int.
	 *
	 * @param configSource Source to get the information from.
	 * @param strSection
	 * @param strKey
	 * @param iDefault Default value to use if the property does not exist.
	 * @return the value as an int.
	 * @throws IOException if the value cannot be converted to an int.
	 */
	public static int getValueInt(ConfigSource configSource, String strSection, String strKey, int iDefault) throws IOException
	{
		int iRet;
		// The default is passed as a string, so a missing property yields iDefault. A present
		// value that does not parse throws instead of falling back, unlike
		// ConfigSource.getPropertyInt.
		String strValue = configSource.getProperty(strSection+"."+strKey, ""+iDefault);
		try {
			iRet = Integer.parseInt(strValue);
		}
		catch (NumberFormatException e) {
			Object[] params = new Object[] { strSection, strKey, strValue };
			throw new IOException(
				StringUtil.formatMessage("Value for {0}.{1} cannot be converted to int: {2}", params));
		}
		return iRet;
	}

	/**
	 * Returns the value associated with the given section and key as a boolean or throws an
	 * exception if the value cannot be converted to a boolean.  Values are not case sensitive.
	 * <ul>
	 * <li>true: true, 1, yes, y</li>
	 * <li>false: false, 0, no, n</li>
	 * </ul>
	 *
	 * @param configSource Source to get the information from.
	 * @param strSection
	 * @param strKey
	 * @param bDefault Value to use if the property does not exist.
	 * @return the value as a boolean.
	 * @throws IOException if the value cannot be converted to a boolean.
	 */
	public static boolean getValueBool(ConfigSource configSource, String strSection, String strKey, boolean bDefault) throws IOException
	{
		boolean bRet;
		// The default goes in as "true" or "false", so a missing property parses back to bDefault.
		// Matching ignores case.
		String strValue = configSource.getProperty(strSection+"."+strKey, (bDefault ? "true" : "false"));
		if (strValue.equalsIgnoreCase("true") || strValue.equalsIgnoreCase("1")
				|| strValue.equalsIgnoreCase("y") || strValue.equalsIgnoreCase("yes")) {
			bRet = true;
		}
		else if (strValue.equalsIgnoreCase("false") || strValue.equalsIgnoreCase("0")
				|| strValue.equalsIgnoreCase("n") || strValue.equalsIgnoreCase("no")) {
			bRet = false;
		}
		else {
			// Anything else, including "", throws IOException.
			Object[] params = new Object[] { strSection, strKey, strValue };
			throw new IOException(
				StringUtil.formatMessage("Value for {0}.{1} cannot be converted to boolean: {2}", params));
		}
		return bRet;
	}
}
