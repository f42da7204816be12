package daldario.common.util.config;

/**
 * Utility class to remember command line args and to pull configuration settings
 * from them. Switches begin with a "-" and are the first text after a space.  They
 * may be forward slashes instead of dashes.  Values are the text directly following
 * the switch.
 */
public class Commandline
{
	
	private String[] m_args;

	/**
	 * Creates a new Commandline object.  The args provided in the constructor
	 * must be exactly the same as they are passed to the main(String[]) method.  This value
	 * cannot be null.
	 *
	 * @param args to wrap and parse.
	 * @exception IllegalArgumentException when args is null.
	 */
	public Commandline(String[] args)
	{
		if (args == null) {
			throw new IllegalArgumentException("args cannot be null");
		}
		else {
			// A copy, so later changes to the caller's array do not alter lookups.
			m_args = args.clone();
		}
	}

	/**
	 * Gets the string value of the switch.  If the switch is present but has
	 * no value, the string "" is returned.  If the switch is not specified,
	 * the given default value is used.
	 *
	 * @param strSwitch
	 * @param strDefault
	 * @return the value.
	 */
	public String getSwitchValueString(String strSwitch, String strDefault)
	{
		// Gives "" when the switch is present with no text after it, and null only when it is
		// absent.
		String strValue = getSwitchValue(m_args, strSwitch);
		if (strValue == null) {
			strValue = strDefault;
		}
		return strValue;
	}
	
	/**
	 * Gets the int value of the switch. If the switch has no value or cannot be converted to
	 * an int this returns the default value.
	 *
	 * @param strSwitch
	 * @param iDefault
	 * @return the value
	 */
	public int getSwitchValueInt(String strSwitch, int iDefault)
	{
		int iValue = iDefault;
		String strValue;

		strValue = getSwitchValue(m_args, strSwitch);
		if (strValue != null) {
			try {
				// A switch present without a value gives "", which fails to parse and falls back
				// to iDefault.
				iValue = Integer.parseInt(strValue);
			}
			catch (NumberFormatException e) {
				//
				// Eat the exception and use default.
				//
				iValue = iDefault;
			}
		}
		return iValue;
	}
	
	/**
	 * Determines if the given switch was present in the arguments passed on the command
	 * line.
	 *
	 * @param strSwitch
	 * @return true or false
	 */
	public boolean hasSwitch(String strSwitch)
	{
		String strNormalized;

		strNormalized = normalizeSwitch(strSwitch);
		return (this.findSwitch(m_args, strNormalized) != -1);
	}
	
	/**
	 * The value is the text right after the switch. With switch "name", -name"x y" gives x y and
	 * -name gives "".
	 */
	private String getSwitchValue(String [] args, String strSwitch)
	{
		int iIndex;
		String strValue;
		String strNormalized;

		strValue = null;
		strNormalized = normalizeSwitch(strSwitch);
		iIndex = findSwitch(args, strNormalized);
		if (iIndex != -1) {
			// Switch found -> Parse value
			strValue = args[iIndex].substring(strNormalized.length(), args[iIndex].length());
			// The length > 1 checks keep a lone quote as the value. Each quote is stripped on its
			// own, so a one-sided quote is removed too.
			if (strValue.startsWith("\"") && (strValue.length() > 1)) {
				strValue = strValue.substring(1);
			}
			if (strValue.endsWith("\"") && (strValue.length() > 1)) {
				strValue = strValue.substring(0, strValue.length()-1);
			}
		}
		// else Switch not found
		return strValue;
	}
	
	/**
	 * This is a prefix match, so "-p" also matches "-port". The loop never stops early, so the
	 * last matching argument wins: with args {"-d1","-d2"} and switch "d" it returns 1.
	 */
	private int findSwitch(String [] args, String strSwitch)
	{
		int iIndex;
		String strNormalized;

		iIndex = -1;
		strNormalized = normalizeSwitch(strSwitch);
		if (strNormalized != null) {
			String strSlash = strNormalized.startsWith("-") ? "/" + strNormalized.substring(1) : strNormalized;
			for (int i = 0; i < args.length; i++) {
				String strArg = args[i];
				if (strArg != null && (strArg.startsWith(strNormalized) || strArg.startsWith(strSlash))) {
					iIndex = i;
				}
			}
		}
		return iIndex;
	}
	
	private String normalizeSwitch(String strSwitch)
	{
		String strNormalized;

		if (strSwitch != null) {
			strNormalized = strSwitch.trim();
		}
		else {
			strNormalized = "";
		}
		// A missing prefix becomes "-", for example "port" becomes "-port". A given "/x" keeps its
		// slash and matches only arguments that start with "/x".
		if (strNormalized.startsWith("-") == false && strNormalized.startsWith("/") == false) {
			strNormalized = "-"+strNormalized;
		}
		// Null for null, blank, or a bare "-" or "/". findSwitch treats null as not found.
		return strNormalized.length() < 2 ? null : strNormalized;
	}
}
