package daldario.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * <p>A suite of utilities used for simplifying verifying the validity of arguments to methods throughout the application.</p>
 */
public class ArgUtil {

    /**
     * The class holds only static checks and is never instantiated.
     */
    private ArgUtil() {}


    /**
     * <p>Determines whether <code>obj</code> is <code>null</code>.</p>
     * 
     * @param obj
     * 
     * @param strArgName
     *      The name of the argument being tested.
     * 
     * @throws IllegalArgumentException
     *          If <code>obj</code> is <code>null</code>.
     */
    public static final void illegalIfNull(Object obj, String strArgName) {
        if (obj == null) {
            // A null or empty argument name is reported as "<unknown arg>" so the message is never
            // blank.
            String s = toDefaultStringIfEmpty(strArgName, "<unknown arg>");
            throw new IllegalArgumentException(s + " cannot be null.");
        }
    }


    /**
     * <p>Determines whether <code>strArg</code> is either <code>null</code> or empty.</p>
     * 
     * @param strArg
     * 
     * @param strArgName
     *      The name of the argument being tested.
     * 
     * @throws IllegalArgumentException
     *          If <code>strArg</code> is <code>null</code> or empty.
     */
    public static final void illegalIfEmpty(String strArg, String strArgName) {
        // This fails whenever StringUtil.hasChars rejects the string, so the accepted set is
        // exactly what hasChars accepts.
        if (!StringUtil.hasChars(strArg)) {
            String s = toDefaultStringIfEmpty(strArgName, "<unknown arg>");
            throw new IllegalArgumentException(s + " cannot be null or empty.");
        }
    }


    /**
     * <p>Determines whether <code>map</code> is either <code>null</code> or empty.</p>
     * 
     * @param map
     * 
     * @param strArgName
     *      The name of the argument being tested.
     * 
     * @throws IllegalArgumentException
     *      If <code>map</code> is <code>null</code>, or empty.
     */
    public static final void illegalIfEmpty(Map<?, ?> map, String strArgName) {
        // A null map gets the same "cannot be empty" message as an empty one.
        if ((map == null) || map.isEmpty()) {
            String s = toDefaultStringIfEmpty(strArgName, "<unknown arg>");
            throw new IllegalArgumentException(s + " cannot be empty.");
        }
    }


    /**
     * <p>Determines whether <code>collection</code> is either <code>null</code> or empty.</p>
     * 
     * @param collection
     * 
     * @param strArgName
     *      The name of the argument being tested.
     * 
     * @throws IllegalArgumentException
     *      If <code>collection</code> is <code>null</code> or empty.
     */
    public static final void illegalIfEmpty(Collection<?> collection, String strArgName) {
        if ((collection == null) || collection.isEmpty()) {
            String s = toDefaultStringIfEmpty(strArgName, "<unknown arg>");
            throw new IllegalArgumentException(s + " cannot be empty.");
        }
    }


    /**
     * <p>Determines whether <code>arr</code> is either <code>null</code> or empty.</p>
     * 
     * @param arr
     * 
     * @param strArgName
     *      The name of the argument being tested.
     * 
     * @throws IllegalArgumentException
     *          If <code>arr</code> is <code>null</code> or empty.
     */
    public static final void illegalIfEmpty(Object[] arr, String strArgName) {
        if ((arr == null) || (arr.length == 0)) {
            String s = toDefaultStringIfEmpty(strArgName, "<unknown arg>");
            throw new IllegalArgumentException(s + " cannot be empty.");
        }
    }


    /**
     * <p>Determines whether <code>bArg</code> is false.</p>
     * 
     * @param bArg
     * 
     * @param strArgName
     *      The name of the argument being tested.
     * 
     * @throws IllegalArgumentException
     *      If <code>bArg</code> is false.
     */
    public static final void illegalIfFalse(boolean bArg, String strArgName) {
        if (!bArg) {
            String s = toDefaultStringIfEmpty(strArgName, "<unknown arg>");
            throw new IllegalArgumentException(s + " cannot be false.");
            
        }
    }


    /**
     * <p>Determines whether <code>cArg</code> is less than <code>cLowerBound</code>, or greater than <code>cUpperBound</code>.</p>
     * 
     * <p>Throws an {@link IllegalArgumentException} if <code>cArg</code> is outside the allowed range. The message of the thrown exception will take
     * the form:
     * <pre>
     *  "strArgName cannot be less than cLowerBound or greater than cUpperBound. strArgName=cArg". 
     * </pre>
     * </p>
     * 
     * @param cArg
     * 
     * @param cLowerBound
     *      The lower bound on allowed values (inclusive).
     * 
     * @param cUpperBound
     *      The upper bound on allowed values (inclusive).
     *      
     * @param strArgName
     *      The name of the argument being tested.
     *      
     * @see IllegalArgumentException
     * @see StringUtil#formatMessage(String, Object...)
     */
    public static final <T extends Object & Comparable<? super T>> void illegalIfOutOfRange(T cArg, T cLowerBound, T cUpperBound, String strArgName) {
        // A null cArg is rejected before compareTo, so it never throws from cArg itself. Both
        // bounds are inclusive: with 1..10, 10 passes and 11 fails. If lower is greater than
        // upper, every value fails.
        if ((cArg == null) || (cArg.compareTo(cLowerBound) < 0) || (cArg.compareTo(cUpperBound) > 0)) {
            Object[] params = {
              toDefaultStringIfEmpty(strArgName, "<unknown arg>"),
              cLowerBound,
              cUpperBound,
              cArg
            };
            // {0} appears twice, so the argument name shows both at the start and before the
            // value.
            String str = StringUtil.formatMessage("{0} cannot be less than {1} or greater than {2}. {0}={3}", params);
            throw new IllegalArgumentException(str);
        }
    }


    /**
     * <p>Determines whether <code>cArg</code> is less than <code>cLowerBound</code>.</p>
     * 
     * <p>Throws an {@link IllegalArgumentException} if <code>cArg</code> is outside the allowed range. The message of the thrown exception will take
     * the form:
     * <pre>
     *  "strArgName cannot be less than cLowerBound. strArgName=cArg". 
     * </pre>
     * </p>
     * 
     * @param cArg
     * 
     * @param cLowerBound
     *      The lower bound on allowed values (inclusive).
     *      
     * @param strArgName
     *      The name of the argument being tested.
     *      
     * @see IllegalArgumentException
     * @see StringUtil#formatMessage(String, Object...)
     */
    public static final <T extends Object & Comparable<? super T>> void illegalIfLessThan(T cArg, T cLowerBound, String strArgName) {
        // A null cArg always fails, even though no upper bound is involved.
        if ((cArg == null) || (cArg.compareTo(cLowerBound) < 0)) {
            Object[] params = {
              toDefaultStringIfEmpty(strArgName, "<unknown arg>"),
              cLowerBound,
              cArg
            };
            String str = StringUtil.formatMessage("{0} cannot be less than {1}. {0}={2}", params);
            throw new IllegalArgumentException(str);
        }
    }


    /**
     * <p>Determines whether <code>cArg</code> is greater than <code>cUpperBound</code>.</p>
     * 
     * <p>Throws an {@link IllegalArgumentException} if <code>cArg</code> is outside the allowed range. The message of the thrown exception will take
     * the form:
     * <pre>
     *  "strArgName cannot be greater than cUpperBound. strArgName=cArg". 
     * </pre>
     * </p>
     * 
     * @param cArg
     * 
     * @param cUpperBound
     *      The upper bound on allowed values (inclusive).
     *      
     * @param strArgName
     *      The name of the argument being tested.
     *      
     * @see IllegalArgumentException
     * @see StringUtil#formatMessage(String, Object...)
     */
    public static final <T extends Object & Comparable<? super T>> void illegalIfGreaterThan(T cArg, T cUpperBound, String strArgName) {
        // A null cArg always fails here too.
        if ((cArg == null) || (cArg.compareTo(cUpperBound) > 0)) {
            Object[] params = {
              toDefaultStringIfEmpty(strArgName, "<unknown arg>"),
              cUpperBound,
              cArg
            };
            String str = StringUtil.formatMessage("{0} cannot be greater than {1}. {0}={2}", params);
            throw new IllegalArgumentException(str);
        }
    }


    /**
     * <p>Converts <code>strArg</code> to an empty string if it is <code>null</code> or empty.</p>
     * 
     * @param strArg
     * 
     * @return
     *      The String.
     * 
     * @see StringUtil#hasChars(String)
     */
    public static final String toEmptyStringIfNull(String strArg) {
        // Despite the name, anything hasChars rejects, not only null, becomes "".
        return toDefaultStringIfEmpty(strArg, "");
    }


    /**
     * <p>Converts <code>strArg</code> to <code>strDefault</code> if it is empty.</p>
     * 
     * @param strArg
     * @param strDefault
     * 
     * @return
     *      The String.
     * 
     * @see StringUtil#hasChars(String)
     */
    public static final String toDefaultStringIfEmpty(String strArg, String strDefault) {
        // The default is returned as given and may itself be null.
        return (!StringUtil.hasChars(strArg) ? strDefault : strArg);
    }
}
