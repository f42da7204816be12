package daldario.config;

import java.util.ArrayList;

/**
 * A generic configuration source.
 *
 * @see ConfigReader
 */
public abstract class ConfigSource {
  private ArrayList<Object> alSourceNotLocked = new ArrayList<Object>();

  /**
   * Gets the value of a configuration property as a string.
   * @param strPath an alphanumeric path of this form:
   *   <i>section</i><code>.</code><i>name</i>, e.g. <code>"binary.port"</code>.
   * @param strDefault the value to return if the specified property
   *   is not found
   * @return the value of the specified configuration property
   */
  public abstract String getValue(String strPath, String strDefault);
}
