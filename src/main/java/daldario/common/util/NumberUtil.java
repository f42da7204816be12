/*
 * Converts byte counts to short readable strings and parses such strings back into byte counts,
 * using the unit constants declared here. It also holds millisecond constants for common time
 * spans.
 */
package daldario.common.util;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberUtil
{

  /**
   * Each unit is 1024 times a power of 1000, not a power of 1024: a megabyte here is 1,024,000
   * bytes.
   */
  public static final long S_TERA_BYTE = (long)(1024e9);
  public static final long S_PETA_BYTE = (long)(1024e12);
  public static final long S_MEGA_BYTE = (long)(1024e3);
  public static final long S_KILO_BYTE = (long)(1024);
  public static final long S_GIGA_BYTE = (long)(1024e6);
  public static final long S_MILLISECONDS_PER_SECOND = 1000L;
  public static final long S_MILLISECONDS_PER_MINUTE = 60L * S_MILLISECONDS_PER_SECOND;
  public static final long S_MILLISECONDS_PER_HOUR = 60L * S_MILLISECONDS_PER_MINUTE;
  public static final long S_MILLISECONDS_PER_DAY = 24L * S_MILLISECONDS_PER_HOUR;

  private NumberUtil()
  {
  }

  public static String formatRate(double dwBytesPerSec)
  {
    return formatSize(dwBytesPerSec) + "/sec";
  }

  public static String formatSize(double dwBytes)
  {
    String strUnits = " bytes";
    double dwSize = dwBytes;
    int iDecimal = 0;
    // Comparisons are strict, so exactly 1024 prints as 1024 bytes, while 1536 exceeds only the
    // kilobyte and gives 1.5 KB.
    if(dwBytes > S_PETA_BYTE)
    {
      strUnits = " PB";
      dwSize = dwBytes / S_PETA_BYTE;
      iDecimal = 3;
    }
    else if(dwBytes > S_TERA_BYTE)
    {
      strUnits = " TB";
      dwSize = dwBytes / S_TERA_BYTE;
      iDecimal = 3;
    }
    else if(dwBytes > S_GIGA_BYTE)
    {
      strUnits = " GB";
      dwSize = dwBytes / S_GIGA_BYTE;
      iDecimal = 2;
    }
    else if(dwBytes > S_MEGA_BYTE)
    {
      strUnits = " MB";
      dwSize = dwBytes / S_MEGA_BYTE;
      iDecimal = 1;
    }
    else if(dwBytes > S_KILO_BYTE)
    {
      strUnits = " KB";
      dwSize = dwBytes / S_KILO_BYTE;
      iDecimal = 1;
    }
    // Shows up to iDecimal fraction digits without trailing zeros; the decimal separator follows
    // the default locale.
    DecimalFormat df = new DecimalFormat("0");
    df.setMinimumFractionDigits(0);
    df.setMaximumFractionDigits(iDecimal);
    return df.format(dwSize) + strUnits;
  }

  /**
   * Parses a number of bytes in the form Number or Number X, where X
   * is bytes, KB, MB, GB, or TB
   * @param strNumberOfBytes
   * @return number of bytes
   * @throws java.lang.NumberFormatException if the number cannot be parsed
   * @throws java.lang.IllegalArgumentException if strNumberOfBytes is null
   */
  public static long parseNumberOfBytes(String strNumberOfBytes) throws NumberFormatException
  {
    if(strNumberOfBytes == null)
    {
      throw new IllegalArgumentException("strNumberOfBytes cannot be null");
    }
    // Whitespace is stripped first, so 1.5 KB becomes 1.5KB, which parses as 1.5 times 1024, or
    // 1536.
    final String s = StringUtil.removeWhitespace(strNumberOfBytes);

    // Special case for -1, which is a legal value.
    if("-1".equalsIgnoreCase(s))
    {
      return -1;
    }

    // Group 1 takes the leading digits and dots, and group 2 takes the rest. A leading minus
    // leaves group 1 empty, so any negative value other than -1 fails in parseDouble.
    Pattern pat = Pattern.compile("([0-9\\.]*)(.*)?", Pattern.CASE_INSENSITIVE);
    Matcher mat = pat.matcher(s);
    if(!mat.find() || mat.groupCount() != 2)
    {
      throw new NumberFormatException("Cannot parse " + s);
    }

    // Throws NumberFormatException when group 1 is empty or malformed, as for KB or 1.2.3.
    double dblNum = Double.parseDouble(mat.group(1));
    final String strUnit = mat.group(2);
    long lRet;
    // PB is not accepted here, although formatSize can produce it.
    if(!StringUtil.hasChars(strUnit) || "bytes".equalsIgnoreCase(strUnit))
    {
      // The cast truncates toward zero, so 1.9 yields 1 byte.
      lRet = (long)dblNum;
    }
    else if("KB".equalsIgnoreCase(strUnit))
    {
      lRet = (long)(dblNum * S_KILO_BYTE);
    }
    else if("MB".equalsIgnoreCase(strUnit))
    {
      lRet = (long)(dblNum * S_MEGA_BYTE);
    }
    else if("GB".equalsIgnoreCase(strUnit))
    {
      lRet = (long)(dblNum * S_GIGA_BYTE);
    }
    else if("TB".equalsIgnoreCase(strUnit))
    {
      lRet = (long)(dblNum * S_TERA_BYTE);
    }
    else
    {
      throw new NumberFormatException("Invalid unit of measure: " + s);
    }
    return lRet;
  }
}
