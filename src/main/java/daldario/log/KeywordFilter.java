package daldario.log;

import daldario.util.ListSorter;
import daldario.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Checks whether a set of log record keywords matches one or more
 * filter keywords.
 */
public class KeywordFilter implements LogFilter {
  /**
   * Operator used when several keywords are compared.
   */
  public static enum Operator {
    /** Expresses that at least one of the keywords must be present in the log record. */
    OR,
    /** Expresses that <b>all</b> keywords must be present in the log record. */
    AND
  }

  /** Sorted list of keywords. */
  private final CopyOnWriteArrayList<String> alKeywords;
  /** Overrides any keywords in the list. */
  private final AtomicBoolean mblnMatchAll;
  /** Sorted list of prefixed keywords where the prefix was removed. */
  private final CopyOnWriteArrayList<String> alPrefixed;
  /** Sorted list of override keywords where the prefix was removed. */
  private final CopyOnWriteArrayList<String> alOverrides;
  /** Operator used when multiple keywords are compared. Must be a valid Operator enum value. */
  private final AtomicReference<Operator> operator;

  /** A parameterless constructor. */
  public KeywordFilter() {
    alKeywords = new CopyOnWriteArrayList<String>();
    mblnMatchAll = new AtomicBoolean(false);
    alPrefixed = new CopyOnWriteArrayList<String>();
    alOverrides = new CopyOnWriteArrayList<String>();
    operator = new AtomicReference(Operator.OR);
  }

  public KeywordFilter(String strKeyword) {
    // Splitting on single spaces leaves empty entries for repeated spaces; the array constructor
    // skips them.
    this(strKeyword.split(" "));
  }

  /**
   * Constructs a KeywordFilter.
   * @param arrKeywords the keywords to use for filtering.
   */
  public KeywordFilter(String[] arrKeywords) {
    this();
    if (arrKeywords == null) {
      throw new IllegalArgumentException("arrKeywords cannot be null");
    }

    ArrayList<String> alNew;
    ArrayList<String> alNewPrefixed;
    ArrayList<String> alNewOverrides;

    alNew = new ArrayList<String>();
    alNewPrefixed = new ArrayList<String>();
    alNewOverrides = new ArrayList<String>();
    for (String strKeyword : arrKeywords) {
      if (StringUtil.isNotEmpty(strKeyword)) {
        // "@" sets match-all, which only the one- and two-argument accepts methods consult; the
        // strict and override check ignores it.
        if (strKeyword.equals("@")) {
          mblnMatchAll.set(true);
        } else if (strKeyword.equals("^")) {
          // ignore a bare prefix
        } else if (strKeyword.equals("%")) {
          // ignore a bare prefix
        } else {
          // "^name" adds the name to the prefixed list, and "%name" adds it to both the prefixed
          // and override lists. Either way, the name without its prefix also goes into the main
          // list, so "%net" puts "net" into all three lists.
          if (strKeyword.startsWith("^") || strKeyword.startsWith("%")) {
            String strStripped = strKeyword.substring(1);
            alNewPrefixed.add(strStripped);
            if (strKeyword.startsWith("%")) {
              alNewOverrides.add(strStripped);
            }
            strKeyword = strStripped;
          }
          alNew.add(strKeyword);
        }
      }
    }
    // Every lookup uses Collections.binarySearch, which needs each list in natural String order.
    ListSorter.addAllAndSort(alKeywords, alNew);
    ListSorter.addAllAndSort(alPrefixed, alNewPrefixed);
    ListSorter.addAllAndSort(alOverrides, alNewOverrides);
  }

  /**
   * Sets the operator used to further filter log records based on keywords.
   * @param op the operator to use. Must be a value of the Operator enumeration.
   */
  public void setOperator(Operator op) {
    if (op == null) {
      throw new IllegalArgumentException("op cannot be null");
    }

    operator.set(op);
  }

  @Override
  public boolean accepts(String strKeyword) {
    // the match-all flag accepts every keyword
    return (mblnMatchAll.get() || Collections.binarySearch(alKeywords, strKeyword) >= 0);
  }

  @Override
  public boolean accepts(String[] arrKeywords) {
    // the match-all flag accepts every keyword
    return (mblnMatchAll.get() || accepts(arrKeywords, alKeywords));
  }

  @Override
  public boolean accepts(String[] arrKeywords, boolean blnStrict) {
    boolean blnAccepted;

    // Only prefixed keywords count here. When not strict, a match that also hits an override is
    // rejected. With filter "%net" and keywords {"net"}, strict returns true and non-strict
    // returns false.
    blnAccepted = accepts(arrKeywords, alPrefixed);
    if (blnAccepted && !blnStrict) {
      // see if the match is overridden
      blnAccepted = !(accepts(arrKeywords, alOverrides));
    }
    return blnAccepted;
  }

  private final boolean accepts(String[] arrKeywords, List<String> alFilter) {
    Operator op;
    boolean blnReturn;

    // The operator is read once, so a concurrent setOperator cannot change it part-way through one
    // evaluation.
    op = operator.get();
    switch (op) {
      case OR:
        blnReturn = acceptsOr(arrKeywords, alFilter);
        break;

      case AND:
        blnReturn = acceptsAnd(arrKeywords, alFilter);
        break;

      default:
        Logger.defaultLogger.log("logger.error", "Operator {0} not handled.", op);
        blnReturn = false;
        break;
    }
    return blnReturn;
  }

  private final boolean acceptsOr(String[] arrKeywords, List<String> alFilter) {
    int iCount;
    boolean blnReturn;
    blnReturn = true;

    iCount = arrKeywords.length;
    // The branches for one, two and three keywords give the same result as the general loop. An
    // empty keyword array is rejected under both operators.
    if (iCount == 2) {
      // optimize case for two keywords
      if (!(Collections.binarySearch(alFilter, arrKeywords[0]) >= 0 ||
          Collections.binarySearch(alFilter, arrKeywords[1]) >= 0)) {
        blnReturn = false;
      }
    } else if (iCount == 3) {
      // optimize case for three keywords
      if (!(Collections.binarySearch(alFilter, arrKeywords[0]) >= 0 ||
          Collections.binarySearch(alFilter, arrKeywords[1]) >= 0 ||
          Collections.binarySearch(alFilter, arrKeywords[2]) >= 0)) {
        blnReturn = false;
      }
    } else if (iCount == 1) {
      if (!(Collections.binarySearch(alFilter, arrKeywords[0]) >= 0)) {
        blnReturn = false;
      }
    } else if (iCount == 0) {
      blnReturn = false;
    } else {
      blnReturn = false;
      for (int i = 0; i < iCount; i++) {
        if (Collections.binarySearch(alFilter, arrKeywords[i]) >= 0) {
          blnReturn = true;
          break;
        }
      }
    }
    return blnReturn;
  }

  private final boolean acceptsAnd(String[] arrKeywords, List<String> alFilter) {
    int iCount;
    boolean blnReturn;
    blnReturn = true;

    iCount = arrKeywords.length;
    if (iCount == 2) {
      // optimize case for two keywords
      if (!(Collections.binarySearch(alFilter, arrKeywords[0]) >= 0 &&
          Collections.binarySearch(alFilter, arrKeywords[1]) >= 0)) {
        blnReturn = false;
      }
    } else if (iCount == 3) {
      // optimize case for three keywords
      if (!(Collections.binarySearch(alFilter, arrKeywords[0]) >= 0 &&
          Collections.binarySearch(alFilter, arrKeywords[1]) >= 0 &&
          Collections.binarySearch(alFilter, arrKeywords[2]) >= 0)) {
        blnReturn = false;
      }
    } else if (iCount == 1) {
      if (!(Collections.binarySearch(alFilter, arrKeywords[0]) >= 0)) {
        blnReturn = false;
      }
    } else if (iCount == 0) {
      blnReturn = false;
    } else {
      // AND requires every record keyword to be in the filter list; filter {"a","b"} accepts
      // {"a","b"} and rejects {"a","c"}.
      blnReturn = true;
      for (int i = 0; i < iCount; i++) {
        if (!(Collections.binarySearch(alFilter, arrKeywords[i]) >= 0)) {
          blnReturn = false;
          break;
        }
      }
    }
    return blnReturn;
  }
}
