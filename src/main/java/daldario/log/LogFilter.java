package daldario.log;

/**
 * Specifies the semantics of log filters.
 */
public interface LogFilter {
  /**
   * Returns <code>true</code> if the filter accepts log records with the
   * specified keyword(s).
   * @param strKeywords the keyword(s) to check.
   * @return <code>true</code> if the filter accepts log records with the
   *   specified keyword(s).
   */
  public boolean accepts(String strKeywords);

  /**
   * Returns <code>true</code> if the filter accepts log records with the
   * specified keyword(s).
   * @param arrKeywords the keyword(s) to check.
   * @return <code>true</code> if the filter accepts log records with the
   *   specified keyword(s).
   */
  public boolean accepts(String[] arrKeywords);

  /**
   * Returns <code>true</code> if this filter accepts log records with the
   * specified keyword(s).
   * @param arrKeywords the keyword(s) to check.
   * @param blnStrict when <code>false</code>, the method returns <code>
   * false</code> if the keywords also match an override.
   * @return <code>true</code> if this filter accepts log records with the
   *   specified keyword(s).
   */
  public boolean accepts(String[] arrKeywords, boolean blnStrict);
}
