package daldario.common.util.logger;

import daldario.common.util.ArgUtil;
import daldario.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MethodNotSupportedException;

/**
 * Like LogFilterKeyword, but keywords may contain '*' wildcards and are matched case-insensitively
 * against whole keywords. Results are cached per keyword combination, and keywords cannot be
 * removed.
 */
public class LogFilterKeywordWithWildcards implements LogFilter
{
    /**
     * Kept in insertion order. Every lookup scans all patterns linearly, so no sorting is needed.
     */
    private final CopyOnWriteArrayList<Pattern> m_whiteList = new CopyOnWriteArrayList<Pattern>();
    /**
     * If @ is present in the whiteList, this variable is set to true and every record is
     * assumed to be present in the whitelist.
     */
    private final AtomicBoolean m_abWhitelistAll = new AtomicBoolean(false);
    private final CopyOnWriteArrayList<Pattern> m_stackTraceList = new CopyOnWriteArrayList<Pattern>();
    private final CopyOnWriteArrayList<Pattern> m_stackTraceListOnExpOnly = new CopyOnWriteArrayList<Pattern>();
    private final AtomicReference<Operator> m_arOperator = new AtomicReference<Operator>(Operator.OR);
    /**
     * Each cache maps the space-joined keyword array to a computed result. The result depends on
     * the pattern lists and the operator, so every method that changes either clears all three
     * caches. Entries are never evicted otherwise.
     */
    private final ConcurrentHashMap<String, Boolean> m_whiteListCache = new ConcurrentHashMap<String, Boolean>();
    private final ConcurrentHashMap<String, Boolean> m_stackTraceListCache = new ConcurrentHashMap<String, Boolean>();
    private final ConcurrentHashMap<String, Boolean> m_stackTraceListOnExpOnlyCache = new ConcurrentHashMap<String, Boolean>();


    /**
     * Operator that decides the relationship between multiple keywords.
     */
    public static enum Operator
    {
        /** Different keywords are logically ORed. */
        OR,
        /** Different keywords are logically ANDed. */
        AND,
    }


    /**
     * Creates an OR filter with no keywords. User may add keywords to this
     * filter, or set an operator, later.
     * 
     */
    public LogFilterKeywordWithWildcards()
    {
        // PS: must clear these caches after each addKeyword() and/or setOperator().
        Logger.resetIsLoggableCacheGlobally();
    }

    /**
     * Creates an OR filter with the given array of keywords.
     * 
     * @param arrKeywords
     */
    public LogFilterKeywordWithWildcards(String [] arrKeywords)
    {
        this();
        addKeywords(arrKeywords);
    }

    /**
     * Creates an OR filter with the given string array of keywords. This is a special case
     * where group of keywords are derived from the given string by splitting it at space 
     * delimiter.  
     * 
     * @param strKeywords some string represeting one or more keywords separated by space (" ").
     */
    public LogFilterKeywordWithWildcards(String strKeywords)
    {
        this(strKeywords.split(" "));
    }

    /**
     * Adds the given array of keywords to the internal white-list. The user is responsible for
     * providing valid keywords, e.g. it should be more than one character, etc.
     * A @ keyword is a special keyword. Adding it activates an "everything goes" kind of filter 
     * which allows every record to pass. It overrides other keywords.<br>
     * The lists change under this filter's lock; the global cache reset follows, outside it.
     * TODO: Do we need to add synchronized here?
     * 
     * @param arrKeywords
     */
    public void addKeywords(String [] arrKeywords)
    {
        addKeywordsLocked(arrKeywords);
        // PS: must clear these caches after each addKeyword() and/or setOperator(). Cleared after
        // the change and outside this filter's lock, so no logger keeps a result from the old lists.
        Logger.resetIsLoggableCacheGlobally();
    }

    private synchronized void addKeywordsLocked(String [] arrKeywords)
    {
        ArgUtil.illegalIfNull(arrKeywords, "arrKeywords");

        m_whiteListCache.clear();
        m_stackTraceListCache.clear();
        m_stackTraceListOnExpOnlyCache.clear();

        ArrayList<Pattern> listWhite = new ArrayList<Pattern>();
        ArrayList<Pattern> listStackTrace = new ArrayList<Pattern>();
        ArrayList<Pattern> listStackTraceOnExpOnly = new ArrayList<Pattern>();

        for (String str : arrKeywords)
        {
            if (StringUtil.hasChars(str) == true)
            {
                // A lone '*' is ignored instead of becoming a match-all ".*". "@" is the way to
                // let everything through.
                if (str.equals("@"))
                    m_abWhitelistAll.set(true);
                else if (str.equals("^") == true || str.equals("%") == true || str.equals("*") == true)
                {
                    // Keyword contains no information, i.e. the purpose of the keyword
                    // has nothing to do with filtering.
                }
                else
                {
                    Pattern pattern;
                    if (str.startsWith("^") || str.startsWith("%"))
                    {
                        // The bare "^" and "%" were dropped above, so the stripped text is never
                        // empty and passes the check in makeRegExPattern. One Pattern object is
                        // shared across the lists it joins.
                        pattern = makeRegExPattern(str.substring(1));
                        listStackTrace.add(pattern);
                        if (str.startsWith("%"))
                            listStackTraceOnExpOnly.add(pattern);
                    }
                    else
                    {
                        pattern = makeRegExPattern(str);
                    }
                    listWhite.add(pattern);
                }
            }
        }

        // Add keywords.
        m_whiteList.addAll(listWhite);
        // Nothing is deduplicated. Adding the same keyword twice stores two patterns, which only
        // lengthens the scan.
        m_stackTraceList.addAll(listStackTrace);
        m_stackTraceListOnExpOnly.addAll(listStackTraceOnExpOnly);
    }

    /**
     * Adds the given keyword to the keyword filter list. The user is responsible for
     * providing a valid keyword, e.g. it should be more than one character, etc.
     * A @ keyword is a special keyword. Adding it activates an "everything goes" kind 
     * of filter which allows every record to pass. It overrides other keywords.<br>
     * 
     * @param strKeyword
     */
    // TODO: what if the log level is too high, regardless of which log message is logged? Should cache that info.
    public void addKeyword(String strKeyword)
    {
        // No length rule applies here, unlike LogFilterKeyword.addKeyword. A null or empty keyword
        // is silently skipped by addKeywords.
        String arrKeywords[] = new String [] { strKeyword };
        addKeywords(arrKeywords);
    }

    /**
     * Creates a regex pattern by escaping regex-specific characters, and then using '.*' in place of
     * '*' in the given string.
     * 
     * @param strKeyword a keyword possibly containing '*'.
     * @return a regex pattern based on the given keyword.
     */
    private Pattern makeRegExPattern(String strKeyword)
    {
        // Example: "db.*" is escaped to "db\.\*", then becomes "db\..*". It matches "DB.conn" but
        // not "mydb.x", because matches() needs the whole keyword.
        ArgUtil.illegalIfEmpty(strKeyword, "strKeyword");

        // Escape regex-special characters, then turn each escaped "*" into ".*".
        return Pattern.compile(escapeRegExPattern(strKeyword).replace("\\*", ".*"), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Returns the regex pattern declaration which escapes 'special' characters in the given pattern (e.g. []*+. etc.).
     * 
     * @return the escaped pattern string.
     */
    private String escapeRegExPattern(String strPattern)
    {
        // Every regex metacharacter, backslash included, gets a leading backslash, and "$1"
        // reinserts the matched character. A '.' in a keyword therefore matches only a literal
        // dot.
        return strPattern.replaceAll("([\\\\*+\\[\\](){}\\$.?\\^|])", "\\\\$1");
    }

    /**
     * Removing individual keywords is not supported/possible for wildcard filters.
     * 
     * @param strKeyword A string representing one or more keywords.
     * @return never returns normally.
     * @throws MethodNotSupportedException In all cases.
     */
    public boolean removeKeyword(String strKeyword) throws MethodNotSupportedException
    {
        // Always throws a checked exception, so callers must catch or declare it.
        throw new MethodNotSupportedException("Cannot remove individual keywords from " + LogFilterKeywordWithWildcards.class.getSimpleName() + ".");
    }

    /**
     * Sets the operator to either OR or AND.
     * @param op operator
     */
    public void setOperator(Operator op)
    {
        if (op == null)
            throw new IllegalArgumentException("op cannot be null");

        synchronized (this)
        {
            // Cached results were computed under the old operator and would be wrong after the change.
            m_whiteListCache.clear();
            m_stackTraceListCache.clear();
            m_stackTraceListOnExpOnlyCache.clear();

            m_arOperator.set(op);
        }
        // PS: must clear these caches after each addKeyword() and/or setOperator(). Cleared after
        // the change and outside this filter's lock, so no logger keeps a result from the old operator.
        Logger.resetIsLoggableCacheGlobally();
    }

    // LogFilter interface
    @Override
    public boolean isLoggable(String strKeyword)
    {
        // The single-keyword form goes through the array form so it shares the same cache.
        String arrKeywords[] = new String[] { strKeyword };
        return isLoggable(arrKeywords);
    }

    @Override
    public boolean isLoggable(String [] arrstrKeywords)
    {
        // The whitelist-all flag is tested before the cache, so setting it needs no cache reset to
        // take effect.
        return (m_abWhitelistAll.get() == true ||
                testKeywords(arrstrKeywords, m_whiteList, m_whiteListCache) == true);
    }

    /**
     * Returns whether the stack trace must be generated for the given keywords or not. In case
     * of OR relationship, following is true (ANDing is false, for obvious reasons):<br>
     * (kArr[0].startsWith("^") || kArr[1].startsWith("^") || kArr[2].startsWith("^"))
     * 
     * @param arrstrKeywords 
     * @param bHasThrowable 
     * @return true If stack trace must generated. false Otherwise.
     */
    @Override
    public boolean isStackTraceEnabled(String [] arrstrKeywords, boolean bHasThrowable)
    {
        // Each list has its own cache because the same keywords give different answers against
        // different lists.
        boolean bRet = testKeywords(arrstrKeywords, m_stackTraceList, m_stackTraceListCache);
        if (bRet == true && !bHasThrowable)
        {
            // If there is something that has '%' sign, stack-trace should only be generated
            // if there is an exception. Otherwise no.
            bRet = testKeywords(arrstrKeywords, m_stackTraceListOnExpOnly, m_stackTraceListOnExpOnlyCache) == false;
        }
        return bRet;
    }

    private final boolean testKeywords(String[] arrstrKeywords, List<Pattern> list, ConcurrentHashMap<String, Boolean> cacheList)
    {
        boolean bRet = false;

        // Check in cache first, keyed by the flattened keyword array.
        String strHash = StringUtil.flattenStringArray(arrstrKeywords, " ");
        // The lookup is not locked: concurrent misses may compute the same entry twice, and the
        // last put wins.
        Boolean objBool = cacheList.get(strHash);
        if (objBool != null)
            bRet = objBool;
        else synchronized (this)
        {
            // Not in cache. Compute.
            Operator op = m_arOperator.get();
            switch (op)
            {
            case OR:
                bRet = testKeywords_OR(arrstrKeywords, list);
                break;
            case AND:
                bRet = testKeywords_AND(arrstrKeywords, list);
                break;
            default:
                // This should never happen, unless too many casual/untested changes are made to the
                // enum class.
                Logger.s_def.log("logger.error", "Operator {0} not handled.", op);
                break;
            }

            // Put in cache.
            cacheList.put(strHash, new Boolean(bRet));
        }

        return bRet;
    }

    /**
     * A keyword counts only if some pattern matches all of it. An empty array or an empty pattern
     * list gives false.
     */
    private final boolean testKeywords_OR(String [] arrstrKeywords, List<Pattern> listPatterns)
    {
        int iLen = arrstrKeywords.length;
        boolean bRet = false;
        if (iLen == 0)
        {
            bRet = false;
        }
        else
        {
            // Do it the slow way.
            int iLenPatternList = listPatterns.size();
            for (int i = 0; i < iLen; i++)
            {
                if (bRet == false)
                {
                    for (int j = 0; j < iLenPatternList && bRet == false; j++)
                    {
                        Pattern pat = listPatterns.get(j);
                        Matcher mat = pat.matcher(arrstrKeywords[i]);

                        // Since it is an OR relation, we don't have to continue searching as
                        // soon as we find one of the keywords.
                        if (mat.matches() == true)
                        {
                            bRet = true;
                            break;
                        }
                    }
                }
                else
                    break;
            }
        }

        return bRet;
    }

    private final boolean testKeywords_AND(String [] arrstrKeywords, List<Pattern> listPatterns)
    {
        int iLen = arrstrKeywords.length;
        boolean bRet = true;
        // An empty keyword array gives false and skips the loop.
        if (iLen == 0)
        {
            bRet = false;
        }

        // Do it the slow way.
        int iLenPatternList = listPatterns.size();
        for (int i = 0; i < iLen; i++)
        {
            if (bRet == false)
            {
                // Break out early from the loop below to save time.
                break;
            }

            // Since it is an AND relation, every keyword needs a pattern that matches it.
            bRet = false;
            for (int j = 0; j < iLenPatternList && bRet == false; j++)
            {
                Pattern pat = listPatterns.get(j);
                Matcher mat = pat.matcher(arrstrKeywords[i]);

                if (mat.matches() == true)
                {
                    bRet = true;
                    break;
                }
            }
        }

        return bRet;
    }
}
