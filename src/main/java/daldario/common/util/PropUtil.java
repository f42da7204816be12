/*
 * Reads typed values from a Properties object. The caller's default is returned when the key is
 * absent, and also, after logging, when the stored text cannot be converted.
 */
package daldario.common.util;

import daldario.common.util.logger.Logger;

import java.util.Properties;

public class PropUtil
{

  private PropUtil()
  {
  }

  public static String getValueString(Properties props, String strKey, String strDefault)
  {
    return props.getProperty(strKey, strDefault);
  }

  public static int getValueInt(Properties props, String strKey, int iDefault)
  {
    int i;
    // The default goes in as text, so a missing key parses back to iDefault; a value with
    // surrounding spaces fails to parse and falls back to it.
    String str = props.getProperty(strKey, "" + iDefault);
    try
    {
      i = Integer.parseInt(str);
    }
    catch(NumberFormatException e)
    {
      Object[] params =
      {
        strKey, str
      };
      Logger.s_def.log("common.exception", e, "Value for {0} cannot be converted to int: {1}", params);
      i = iDefault;
    }
    return i;
  }

  public static boolean getValueBool(Properties props, String strKey, boolean bDefault)
  {
    boolean bRet;
    String str = props.getProperty(strKey, bDefault ? "true" : "false");
    try
    {
      // Accepted spellings, in any case, are true, 1, y or yes and false, 0, n or no.
      if(str.equalsIgnoreCase("true") || str.equalsIgnoreCase("1")
         || str.equalsIgnoreCase("y") || str.equalsIgnoreCase("yes"))
      {
        bRet = true;
      }
      else if(str.equalsIgnoreCase("false") || str.equalsIgnoreCase("0")
              || str.equalsIgnoreCase("n") || str.equalsIgnoreCase("no"))
      {
        bRet = false;
      }
      else
      {
        // Unrecognized text such as maybe takes the same logging path as a failed int parse and
        // yields bDefault.
        throw new NumberFormatException();
      }
    }
    catch(NumberFormatException e)
    {
      Object[] params =
      {
        strKey, str
      };
      Logger.s_def.log("common.exception", e, "Value for {0} cannot be converted to boolean: {1}", params);
      bRet = bDefault;
    }
    return bRet;
  }
}
