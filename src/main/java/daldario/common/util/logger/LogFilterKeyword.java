package daldario.common.util.logger;

import daldario.common.util.ListUtil;
import daldario.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link LogFilter} that filters records based on Boolean OR or AND relationship among the keywords.
 */
@ThreadSafe
public class LogFilterKeyword implements LogFilter
{
    /**
     * Lookups use Collections.binarySearch, which gives undefined results unless the list is in
     * natural String order. Every insertion therefore goes through ListUtil.addAndSort and never a
     * plain add.
     */
    private final CopyOnWriteArrayList<String> m_whiteList = new CopyOnWriteArrayList<String>();
    /**
     * If @ is present in the whiteList, this variable is set to true and every record is
     * assumed to be present in the whitelist.
     */
    private final AtomicBoolean m_abWhitelistAll = new AtomicBoolean(false);
    /**
     * Holds keywords given with a '^' or '%' prefix, stored without the prefix. The same bare
     * keyword is also in m_whiteList, so such a keyword both lets a record through and asks for a
     * stack trace.
     */
    private final CopyOnWriteArrayList<String> m_stackTraceList = new CopyOnWriteArrayList<String>();
    /**
     * Subset of m_stackTraceList holding only the '%' keywords. A match here suppresses the stack
     * trace when no throwable accompanies the record.
     */
    private final CopyOnWriteArrayList<String> m_stackTraceListOnExpOnly = new CopyOnWriteArrayList<String>();
    /**
     * Read on every lookup, so a change by setOperator applies to the next record without
     * rebuilding the lists.
     */
    private final AtomicReference<Operator> m_arOperator = new AtomicReference<Operator>(Operator.OR);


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
    public LogFilterKeyword()
    {
    }

    /**
     * Creates an OR filter with the given array of keywords.
     * 
     * @param arrKeywords
     */
    public LogFilterKeyword(String [] arrKeywords)
    {
        this();
        if (arrKeywords == null)
            throw new IllegalArgumentException("arrKeywords cannot be null");

        // Keywords are gathered locally first so each shared list receives one bulk add. A
        // CopyOnWriteArrayList copies its whole array on every write.
        ArrayList<String> listWhite = new ArrayList<String>();
        ArrayList<String> listStackTrace = new ArrayList<String>();
        ArrayList<String> listStackTraceOnExpOnly = new ArrayList<String>();

        for (String str : arrKeywords)
        {
            // Null and empty entries are skipped. Splitting "a  b" at single spaces yields an
            // empty token between the two keywords, and it is ignored here.
            if (StringUtil.hasChars(str) == true)
            {
                // "@" only sets the flag and is never stored in a list. The bare markers "^" and
                // "%" carry nothing to match, so they are dropped.
                if (str.equals("@"))
                    m_abWhitelistAll.set(true);
                else if (str.equals("^") == true || str.equals("%") == true)
                {
                    // Keyword contains no information, i.e. the purpose of the keyword
                    // has nothing to do with filtering.
                }
                else
                {
                    String strAdd = str;
                    // The prefix is stripped before storing. "%db" puts "db" in all three lists,
                    // and "^db" puts "db" in the whitelist and m_stackTraceList. Unlike
                    // addKeyword, this path accepts one-character keywords.
                    if (str.startsWith("^") || str.startsWith("%"))
                    {
                        strAdd = str.substring(1);
                        listStackTrace.add(strAdd);
                        if (str.startsWith("%"))
                            listStackTraceOnExpOnly.add(strAdd);
                    }
                    listWhite.add(strAdd);
                }
            }
        }

        // Add keywords.
        ListUtil.addAndSort(m_whiteList, listWhite);
        ListUtil.addAndSort(m_stackTraceList, listStackTrace);
        ListUtil.addAndSort(m_stackTraceListOnExpOnly, listStackTraceOnExpOnly);
    }

    /**
     * Creates an OR filter with the given string array of keywords. This is a special case
     * where group of keywords are derived from the given string by splitting it at space 
     * delimiter.  
     * 
     * @param strKeywords some string represeting one or more keywords separated by space (" ").
     */
    public LogFilterKeyword(String strKeywords)
    {
        // A null string throws NullPointerException from split, not the IllegalArgumentException
        // of the array constructor.
        this(strKeywords.split(" "));
    }

    /**
     * Adds the given keyword to the keyword filter list. The user is responsible for
     * providing a valid keyword, e.g. it should be more than one character, etc.<br>
     * This method is synchronized.<br>
     * TODO: Do we need to add synchronized here?
     * 
     * @param strKeyword
     */
    // TODO: what if the log level is too high, regardless of which log message is logged? Should cache that info.
    public synchronized void addKeyword(String strKeyword)
    {
        // Keyword has to be two or more chars, except the whitelist-all marker "@". One char is
        // not specific enough; it may funnel in too many non-matching records.
        if (StringUtil.hasChars(strKeyword) == false ||
            (strKeyword.length() < 2 && strKeyword.equals("@") == false))
        {
            throw new IllegalArgumentException("strKeyword cannot be null or empty");
        }

        if (strKeyword.equals("@"))
        {
            m_abWhitelistAll.set(true);
        } 
        else
        {
            // "^ab" is stored as "ab". The prefix marks the stack-trace lists but never reaches
            // the whitelist.
            if (strKeyword.startsWith("^") || strKeyword.startsWith("%"))
            {
                boolean bExpOnly = strKeyword.startsWith("%");
                strKeyword = strKeyword.substring(1);
                ListUtil.addAndSort(m_stackTraceList, strKeyword);
                if (bExpOnly)
                    ListUtil.addAndSort(m_stackTraceListOnExpOnly, strKeyword);
            }
        }
        // Runs for prefixed keywords too, with the stripped form, so the whitelist only ever holds
        // bare keywords.
        ListUtil.addAndSort(m_whiteList, strKeyword);
    }

    /**
     * Removes the given keyword from the filter list.
     * The user is responsible for supplying a valid keyword.<br>
     * This method is synchronized.<br>
     * TODO: Do we need to add synchronized here?
     * 
     * @param strKeyword
     * @return true If one or more occurrences of the keyword is found. false Otherwise.
     */
    public synchronized boolean removeKeyword(String strKeyword)
    {
        boolean bRet = false;

        // Analyze the keyword.
        boolean bAll;
        // "@" only clears the whitelist-all flag. The result is true when the flag was set or "@"
        // is itself a list entry.
        if (StringUtil.hasChars(strKeyword) == true &&
            strKeyword.equals("@"))
        {
            bAll = true;
        }
        else
            bAll = false;

        // Test whether the keyword is present first.
        bRet = (m_whiteList.contains(strKeyword) || (bAll && m_abWhitelistAll.get()));

        // Remove the keyword based on what it is.
        if (bAll)
            m_abWhitelistAll.set(false);
        else
        {
            // A specific keyword is to be removed. We've to iterate over the entire
            // list to find all its occurrences.
            removeAll(m_whiteList, strKeyword);
            // Keywords are stored bare, so callers pass "db" to undo "^db" or "%db". Passing "^db"
            // finds nothing.
            removeAll(m_stackTraceList, strKeyword);
            removeAll(m_stackTraceListOnExpOnly, strKeyword);
        }

        return bRet;
    }

    /**
     * Removing elements keeps the remaining order, so the sorted-list rule that binarySearch needs
     * still holds afterwards.
     */
    private synchronized void removeAll(List<String> list, String strKeyword)
    {
        // List.remove(Object) drops one occurrence per call, so the loop repeats until none is
        // left.
        while (list.remove(strKeyword) == true)
            ;
    }

    /**
     * Sets the operator to either OR or AND.
     * @param op operator
     */
    public void setOperator(Operator op)
    {
        if (op == null)
            throw new IllegalArgumentException("op cannot be null");

        m_arOperator.set(op);
    }


    // LogFilter interface
    // TODO: synchronized?
    @Override
    public boolean isLoggable(String strKeyword)
    {
        // Exact, case-sensitive lookup of a single keyword. The whitelist-all flag short-circuits
        // the search.
        return (m_abWhitelistAll.get() == true ||
                Collections.binarySearch(m_whiteList, strKeyword) >= 0);
    }

    // TODO: synchronized?
    @Override
    public boolean isLoggable(String [] arrstrKeywords)
    {
        return (m_abWhitelistAll.get() == true ||
                findKeywordsInArray(arrstrKeywords, m_whiteList) == true);
    }

    /**
     * Returns whether the stack trace must be genreated for the given keywords or not. In case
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
        // Ignores the whitelist-all flag. With "^db %net" under OR: ["db"] gives true; ["net"]
        // without a throwable gives false; ["net"] with a throwable gives true; ["db","net"]
        // without a throwable gives false, because the '%' list matches.
        boolean bRet = findKeywordsInArray(arrstrKeywords, m_stackTraceList);
        if (bRet == true && !bHasThrowable)
        {
            // If there is something that has '%' sign, stack-trace should only be generated
            // if there is an exception. Otherwise no.
            bRet = findKeywordsInArray(arrstrKeywords, m_stackTraceListOnExpOnly) == false;
        }
        return bRet;
    }

    private final boolean findKeywordsInArray(String [] arrstrKeywords, List<String> list)
    {
        boolean bRet = false;

        // The operator is read once, so a concurrent setOperator cannot mix OR and AND within one
        // evaluation.
        Operator op = m_arOperator.get();
        switch (op)
        {
        case OR:
            bRet = findKeywordsInArray_OR(arrstrKeywords, list);
            break;
        case AND:
            bRet = findKeywordsInArray_AND(arrstrKeywords, list);
            break;
        // Unreachable with the current two constants. If reached, it logs and yields false.
        default:
            // This should never happen, unless too many casual/untested changes are made to the
            // enum class.
            Logger.s_def.log("logger.error", "Operator {0} not handled.", op);
            break;
        }

        return bRet;
    }

    /**
     * True if any keyword is in the list. An empty array gives false.
     */
    private final boolean findKeywordsInArray_OR(String [] arrstrKeywords, List<String> list)
    {
        int iLen = arrstrKeywords.length;
        boolean bRet = false;
        // Sizes 1 to 3 are unrolled. Larger arrays fall to the loop, which returns on the first
        // hit.
        if (iLen == 2)
        {
            if (Collections.binarySearch(list, arrstrKeywords[0]) < 0 &&
                Collections.binarySearch(list, arrstrKeywords[1]) < 0)
            {
                bRet = false;
            }
            else
                bRet = true;
        }
        else if (iLen == 3)
        {
            if (Collections.binarySearch(list, arrstrKeywords[0]) < 0 &&
                Collections.binarySearch(list, arrstrKeywords[1]) < 0 &&
                Collections.binarySearch(list, arrstrKeywords[2]) < 0)
            {
                bRet = false;
            }
            else
                bRet = true;
        }
        else if (iLen == 1)
        {
            if (Collections.binarySearch(list, arrstrKeywords[0]) >= 0)
                bRet = true;
            else
                bRet = false;
        }
        else if (iLen == 0)
            bRet = false;
        else
        {
            // Do it the slow way.
            for (int i = 0; i < iLen; i++)
            {
                if (bRet == false)
                {
                    // Since it is an OR relation, we don't have to continue searching as
                    // soon as we find one of the keywords.
                    if (Collections.binarySearch(list, arrstrKeywords[i]) >= 0)
                    {
                        return true;
                    }
                }
                else
                    break;
            }
        }

        return bRet;
    }

    /**
     * True only if every keyword is in the list. An empty array gives false rather than a vacuous
     * true.
     */
    private final boolean findKeywordsInArray_AND(String [] arrstrKeywords, List<String> list)
    {
        int iLen = arrstrKeywords.length;
        boolean bRet = true;
        if (iLen == 2)
        {
            if (Collections.binarySearch(list, arrstrKeywords[0]) >= 0 &&
                Collections.binarySearch(list, arrstrKeywords[1]) >= 0)
            {
                bRet = true;
            }
            else
                bRet = false;
        }
        else if (iLen == 3)
        {
            if (Collections.binarySearch(list, arrstrKeywords[0]) >= 0 &&
                Collections.binarySearch(list, arrstrKeywords[1]) >= 0 &&
                Collections.binarySearch(list, arrstrKeywords[2]) >= 0)
            {
                bRet = true;
            }
            else
                bRet = false;
        }
        else if (iLen == 1)
        {
            if (Collections.binarySearch(list, arrstrKeywords[0]) >= 0)
                bRet = true;
            else
                bRet = false;
        }
        else if (iLen == 0)
            bRet = false;
        else
        {
            // Do it the slow way.
            for (int i = 0; i < iLen; i++)
            {
                if (bRet == false)
                {
                    // Break out early from the loop below to save time.
                    break;
                }

                if (Collections.binarySearch(list, arrstrKeywords[i]) < 0)
                {
                    return false;
                }
            }
        }

        return bRet;
    }
}
