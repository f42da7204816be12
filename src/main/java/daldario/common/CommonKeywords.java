/*
 * Defines message keys, each a string prefixed "common.", for categories such as errors, debug
 * output, warnings, exceptions, method entry and exit, and configuration; the private constructor
 * stops instances being made from outside, so the class serves only as a holder of constants.
 */
package daldario.common;

/**
 * Keywords for common messages.
 */
public class CommonKeywords
{
	/////////////////////////////////////////////////////////////////////////////
	// constructor
	/////////////////////////////////////////////////////////////////////////////
    private CommonKeywords()
    {
	}

	/////////////////////////////////////////////////////////////////////////////
	// const definitions
	/////////////////////////////////////////////////////////////////////////////
    public static final String ERROR = "common.error";
    public static final String DEBUG = "common.debug";
    public static final String INFO = "common.info";
    public static final String WARNING = "common.warning";
    public static final String EXCEPTION = "common.exception";
    public static final String ENTER = "common.enter";
    public static final String EXIT = "common.exit";
    public static final String CONFIG = "common.config";
}
