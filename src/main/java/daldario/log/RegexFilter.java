package daldario.log;

import daldario.util.ArgumentChecks;
import daldario.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Checks whether a set of log record keywords matches one or more
 * filter patterns.
 */
public class RegexFilter implements LogFilter {
  /**
   * Operator used when several keywords are compared.
   */
  public static enum Operator {
    /** Expresses that at least one of the keywords must be present in the log record. */
    OR,
    /** Expresses that <b>all</b> keywords must be present in the log record. */
    AND
  }

  /** Patterns of all keywords. */
  private final CopyOnWriteArrayList<Pattern> keywordPatterns;
  /** Overrides any keywords in the list. */
  private final AtomicBoolean matchAll;
  /** Patterns of prefixed keywords where the prefix was removed. */
  private final CopyOnWriteArrayList<Pattern> includePatterns;
  /** Patterns of override keywords where the prefix was removed. */
  private final CopyOnWriteArrayList<Pattern> overridePatterns;
  /** Operator used when multiple keywords are compared. Must be a valid Operator enum value. */
  private final AtomicReference<Operator> operator;
  /** Caches the result of each evaluation against all keyword patterns. */
  private final ConcurrentHashMap<String, Boolean> cache;
  /** Caches the result of each evaluation against the prefixed keyword patterns. */
  private final ConcurrentHashMap<String, Boolean> includeCache;
  /** Caches the result of each evaluation against the override keyword patterns. */
  private final ConcurrentHashMap<String, Boolean> overrideCache;

  /** A parameterless constructor. */
  public RegexFilter() {
    keywordPatterns = new CopyOnWriteArrayList<Pattern>();
    matchAll = new AtomicBoolean(false);
    includePatterns = new CopyOnWriteArrayList<Pattern>();
    overridePatterns = new CopyOnWriteArrayList<Pattern>();
    operator = new AtomicReference(Operator.OR);
    cache = new ConcurrentHashMap<String, Boolean>();
    includeCache = new ConcurrentHashMap<String, Boolean>();
    overrideCache = new ConcurrentHashMap<String, Boolean>();
    Logger.resetAllCaches();
  }

  public RegexFilter(String strKeywords) {
    // Splitting on single spaces leaves empty entries for repeated spaces; setKeywords skips them.
    this(strKeywords.split(" "));
  }

  /**
   * Constructs a RegexFilter.
   * @param arrKeywords the keywords to use for filtering.
   */
  public RegexFilter(String[] arrKeywords) {
    this();
    this.setKeywords(arrKeywords);
  }

  public synchronized void setKeywords(String[] arrKeywords) {
    ArgumentChecks.checkNotNull(arrKeywords, "arrKeywords");

    ArrayList<Pattern> alNew;
    ArrayList<Pattern> alNewPrefixed;
    ArrayList<Pattern> alNewOverrides;
    Pattern pattern;

    // Cached results depend on the patterns, so every cache is emptied when keywords are set.
    Logger.resetAllCaches();
    cache.clear();
    includeCache.clear();
    overrideCache.clear();
    alNew = new ArrayList<Pattern>();
    alNewPrefixed = new ArrayList<Pattern>();
    alNewOverrides = new ArrayList<Pattern>();
    // New patterns are appended to any already present, and match-all, once set, is not reset
    // here.
    for (String strKeyword : arrKeywords) {
      if (StringUtil.isNotEmpty(strKeyword)) {
        if (strKeyword.equals("@")) {
          matchAll.set(true);
        } else if (strKeyword.equals("^")) {
          // ignore a bare prefix
        } else if (strKeyword.equals("%")) {
          // ignore a bare prefix
        } else if (strKeyword.equals("*")) {
          // ignore a bare wildcard
        } else {
          // A "^" or "%" prefix is removed before compiling; a "%" pattern goes into both the
          // include and override lists, and every pattern also goes into the main list.
          if (strKeyword.startsWith("^") || strKeyword.startsWith("%")) {
            pattern = compileKeyword(strKeyword.substring(1));
            alNewPrefixed.add(pattern);
            if (strKeyword.startsWith("%")) {
              alNewOverrides.add(pattern);
            }
          } else {
            pattern = compileKeyword(strKeyword);
          }
          alNew.add(pattern);
        }
      }
    }
    keywordPatterns.addAll(alNew);
    includePatterns.addAll(alNewPrefixed);
    overridePatterns.addAll(alNewOverrides);
  }

  private Pattern compileKeyword(String strKeyword) {
    ArgumentChecks.checkNotNull(strKeyword, "strKeyword");

    String strPattern;

    // The keyword is escaped first and each escaped "\*" is then turned back into ".*", so "*" is
    // the only wildcard. "net.*" becomes "net\..*", which matches "net.io" but not "netXio",
    // ignoring case.
    strPattern = escapeRegex(strKeyword);
    // restore wildcards as the regular expression for the Kleene star
    strPattern = strPattern.replace("\\*", ".*");
    return Pattern.compile(strPattern, Pattern.CASE_INSENSITIVE);
  }

  private String escapeRegex(String strPattern) {
    // Puts a backslash before each of \ * + [ ] ( ) { } $ . ? ^ | so it matches literally.
    return strPattern.replaceAll("([\\\\*+\\[\\](){}\\$.?\\^|])", "\\\\$1");
  }

  /**
   * Sets the operator used to further filter log records based on keywords.
   * @param op the operator to use. Must be a value of the Operator enumeration.
   */
  public synchronized void setOperator(Operator op) {
    if (op == null) {
      throw new IllegalArgumentException("op cannot be null");
    }

    Logger.resetAllCaches();
    // Cached results were computed with the previous operator, so they are dropped before it
    // changes.
    cache.clear();
    includeCache.clear();
    overrideCache.clear();
    operator.set(op);
  }

  @Override
  public boolean accepts(String strKeyword) {
    String[] arrKeywords = new String[1];

    // A single keyword goes through the same cached operator path as a keyword array.
    arrKeywords[0] = strKeyword;
    return accepts(arrKeywords);
  }

  @Override
  public boolean accepts(String[] arrKeywords) {
    // the match-all flag accepts every keyword
    return (matchAll.get() || matchesCached(arrKeywords, keywordPatterns, cache));
  }

  @Override
  public boolean accepts(String[] arrKeywords, boolean blnStrict) {
    boolean blnAccepted;

    blnAccepted = matchesCached(arrKeywords, includePatterns, includeCache);
    if (blnAccepted && !blnStrict) {
      // see if the match is overridden
      blnAccepted = !(matchesCached(arrKeywords, overridePatterns, overrideCache));
    }
    return blnAccepted;
  }

  private final boolean matchesCached(String[] arrKeywords, List<Pattern> alFilter, ConcurrentHashMap<String, Boolean> mapCache) {
    String strKey;
    Boolean result;
    boolean blnReturn;

    // Results are stored per keyword list joined with spaces, so {"net","io"} is stored under "net
    // io". Each pattern list has its own map, so the same key can hold different results.
    strKey = StringUtil.join(arrKeywords, " ");
    result = mapCache.get(strKey);
    if (result != null) {
      blnReturn = result.booleanValue();
    } else {
      Operator op;

      op = operator.get();
      switch (op) {
        case OR:
          blnReturn = matchesAny(arrKeywords, alFilter);
          break;

        case AND:
          blnReturn = matchesAll(arrKeywords, alFilter);
          break;

        default:
          Logger.defaultLogger.log("logger.error", "Operator {0} not handled.", op);
          blnReturn = false;
          break;
      }
      mapCache.put(strKey, new Boolean(blnReturn));
    }
    return blnReturn;
  }

  private final boolean matchesAny(String[] arrKeywords, List<Pattern> alPattern) {
    int iCount;
    int iPattern;
    boolean blnReturn;

    iCount = arrKeywords.length;
    // An empty keyword array never matches.
    if (iCount == 0) {
      return false;
    }
    iPattern = alPattern.size();
    blnReturn = false;
    for (int i = 0; i < iCount; i++) {
      if (blnReturn) {
        break;
      }
      for (int j = 0; j < iPattern; j++) {
        if (blnReturn) {
          break;
        }
        if (alPattern.get(j).matcher(arrKeywords[i]).matches()) {
          blnReturn = true;
          break;
        }
      }
    }
    return blnReturn;
  }

  private final boolean matchesAll(String[] arrKeywords, List<Pattern> alPattern) {
    int iCount;
    int iPattern;
    boolean blnReturn;

    iCount = arrKeywords.length;
    // AND requires every keyword to match some pattern, and an empty keyword array is rejected;
    // patterns {"net*","*io"} accept {"net", "radio"} and reject {"net", "disk"}.
    blnReturn = (iCount != 0);
    iPattern = alPattern.size();
    for (int i = 0; i < iCount; i++) {
      if (!blnReturn) {
        break;
      }
      blnReturn = false;
      for (int j = 0; j < iPattern; j++) {
        if (alPattern.get(j).matcher(arrKeywords[i]).matches()) {
          blnReturn = true;
          break;
        }
      }
    }
    return blnReturn;
  }
}
