/*
 * Holds a client name and a dotted version string built from four numbers. An empty name is logged
 * as a warning and replaced by a placeholder name.
 */
package daldario.atlas3ccl;

import daldario.log.Logger;
import daldario.util.StringUtil;

public class ClientType {

  private final String m_strClientName;
  private final String m_strClientVersion;

  public ClientType(String strClientName, int iMajor, int iPart1, int iPart2,
      int iPart3) {
    if (!StringUtil.isNotEmpty(strClientName)) {
      Logger.defaultLogger.log(LKW.WARNING, "Missing client type");
      strClientName = "Unknown_Java";
    }
    m_strClientName = strClientName;
    m_strClientVersion = makeVersionString(iMajor, iPart1, iPart2, iPart3);
  }
  
  private static String makeVersionString(int iMajor, int iPart1, int iPart2,
      int iPart3) {
    StringBuilder sb = new StringBuilder(12);
    sb.append(iMajor).append(".");
    // Each minor part is prefixed with zeros and trimmed by StringUtil.lastChars to two, two and
    // three characters, while the major number is appended unchanged.
    sb.append(StringUtil.lastChars("00" + Integer.toString(iPart1), 2));
    sb.append(".");
    sb.append(StringUtil.lastChars("00" + Integer.toString(iPart2), 2));
    sb.append(".");
    sb.append(StringUtil.lastChars("000" + Integer.toString(iPart3), 3));

    return sb.toString();
  }
  
  public String getClientName() {
    return m_strClientName;
  }

  public String getClientVersion() {
    return m_strClientVersion;
  }

}
