package daldario.common.util.config;

import daldario.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Only static methods; no state is held.
 */
@Immutable
class INIParser {

    private INIParser() {
    }

    /**
     * Given an INI configuration file with sections, parse into strings of
     * section names and key-value pairs
     */
    static Map<String, INISection> getSections(String strINI) {

        Map<String, INISection> mapSections = new HashMap<String, INISection>();
        List<String> listProps = new ArrayList<String>();
        // Lines before the first section header belong to no section and are dropped.
        List<String> listLines = buildLineArray(strINI); // may be no lines but
                                                            // at least
                                                            // an
                                                            // allocated
                                                            // list
        int iLines = listLines.size();
        String strSectionNameFound = null;
        boolean bFoundSection = false;
        for (int i = 0; i < iLines; i++) {
            String strLine = listLines.get(i);
            String strSectionName = parseSection(strLine);
            // A new header closes the previous section. The INISection constructor parses
            // listProps immediately, which is why the list can be cleared and reused for the next
            // section.
            if (bFoundSection && strSectionName != null) {
                // put previous props keyed on section found before this
                INISection section = new INISection(strSectionNameFound,
                        listProps);
                // A repeated section name replaces the earlier section entirely; its keys are not
                // merged.
                mapSections.put(strSectionNameFound, section);
                bFoundSection = false;
            }

            else if (bFoundSection) {
                // save all props (if we are reading props of a section)
                listProps.add(strLine);
            }

            // Runs right after the flush above, so one header line both ends the previous section
            // and starts the next.
            if (!bFoundSection && strSectionName != null) {
                strSectionNameFound = strSectionName;
                listProps.clear();
                bFoundSection = true;
            }
        }

        // put the last section on, which is not followed by another section
        // header
        if (bFoundSection) {
            INISection section = new INISection(strSectionNameFound, listProps);
            mapSections.put(strSectionNameFound, section);
        }

        return mapSections;
    }

    /**
     * Returns a string of the given section name if the string contains a
     * section name, otherwise returns null <br/>
     * E.g. <br/>
     * parseSection(" [ MySection ]") => ' MySection ' <br/>
     * parseSection("MySection") => null <br/>
     * parseSection("[go boom]") => 'go boom' <br/>
     * parseSection("[1][2]") => '1' <br/>
     * parseSection("[Section1 [gotcha]") => 'Section1 [gotcha' <br/>
     */
    static String parseSection(String strSection) {
        String strOut = null;
        // Only leading whitespace is stripped. The name itself is not trimmed, and any text after
        // the first ']' is ignored.
        char[] chars = new char[] { ' ', '\t', '\n', '\r' };
        String s = stripLeading(strSection, chars);
        if (s != null && s.length() > 0 && s.charAt(0) == '[') {
            int iCloser = s.indexOf(']');
            // iCloser > 1 rejects "[]", so an empty name never starts a section. That line is then
            // kept as a property line and dropped when it is parsed.
            if (iCloser != -1 && iCloser > 1) {
                strOut = s.substring(1, iCloser);
            }
        }
        return strOut;
    }

    /**
     * Parses a key from the given property line, Properties look like: <br/>
     * [KEYNAME] = VALUE SUFFIX or <br/>
     * [KEYNAME]=VALUE or <br/>
     * [KEYNAME] [tab] = VALUE SUFFIX <br/>
     * 
     * ; This is a comment so is invalid <br/>
     * [3x[^%][KEYNAME3\ = 3 <br/>
     * <p>
     * Values for references: <code>ref[0]</code> = key <code>ref[1]</code> =
     * value
     * 
     * @param ref
     *            A String[] array with at least 2 elements, key name in 0,
     *            value in 1
     * @return true if strProp was a valid key/value pair and placed values in
     *         the ref array
     */
    static boolean parseProperty(String strProp, String[] ref) {
        boolean bRet = false;
        // Cleared first so that a false return always leaves both entries null.
        ref[0] = null; // key name
        ref[1] = null; // value
        if (strProp != null) {

            int iLen = strProp.length();
            int iPos = 0;
            // Splitting at the first '=' lets values contain '=': "a=b=c" gives key "a" and value
            // "b=c".
            int iEqPos = strProp.indexOf('=');
            // there must be a key; an equal sign at index 0 leaves an empty
            // key, which is rejected below
            if (iEqPos != -1) {

                String strKey = strProp.substring(iPos, iEqPos);
                String strValue;
                if ((iEqPos + 1) < iLen) {
                    strValue = strProp.substring(iEqPos + 1, iLen);
                } else {
                    // "key=" stores an empty value, not null.
                    strValue = "";
                }

                char[] chars = new char[] { ' ', '\t', '\n', '\r' };
                // Whitespace-only parts strip to "", never null, so "  = 1" fails on the empty
                // key.
                strKey = stripTrailing(stripLeading(strKey, chars), chars);
                strValue = stripTrailing(stripLeading(strValue, chars), chars);

                // A line starting with ';' is a comment even when it contains '='.
                if (strKey != null && strKey.length() > 0
                        && strKey.charAt(0) != ';') {
                    // we found a key-value pair
                    ref[0] = strKey;
                    ref[1] = strValue;
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Private Helper methods
    // ////////////////////////////////////////////////////////////////////////////

    /**
     * get a list of lines in string that may be delimited as \r or \n or \r\n
     * <br/>
     * Empty lines are not added, lines are terminated with a newline (which
     * is stripped off) <br/>
     * The returned lines are not trimmed, so trimming should be performed
     * after parsing. <br/>
     * E.g. <br/>
     * buildLineArray("\nA=B\n \n") = 2 elements "A=B" and " "
     * 
     * @return an empty list if str contains no characters
     */
    private static List<String> buildLineArray(String str) {
        List<String> listLines = new ArrayList<String>();

        if (StringUtil.hasChars(str)) {
            // scan str for \r OR \n
            // append a \n so that the last line is terminated as well
            String s = str + '\n';
            // The appended '\n' terminates the last line, so "A=B" with no break still yields one
            // line.
            int iLen = s.length();
            int iPos = 0;
            int iBegin = 0;
            while (iPos < iLen) {
                char ch = s.charAt(iPos);
                if (ch == '\n' || ch == '\r') {
                    // copy for a line
                    String strSub = s.substring(iBegin, iPos);
                    // Empty lines are dropped; lines holding only whitespace are kept.
                    if (strSub != null && strSub.length() > 0) {
                        listLines.add(strSub);
                    }
                    iPos++;
                    // "\r\n" counts as one break, not two.
                    if (ch == '\r' && iPos < iLen && s.charAt(iPos) == '\n') {
                        iPos++;
                    }
                    iBegin = iPos;
                } else {
                    iPos++;
                }
            }
        }
        return listLines;
    }

    /**
     * Return a string that has any of thes given chars stripped off the
     * beginning of the given string
     * 
     * @param strIn
     *            the incoming string
     * @param chars
     *            an array of chars to be stripped
     * @return a String copy of strIn with those characters removed or strIn if
     *         nothing is to be removed
     */
    static String stripLeading(String strIn, char[] chars) {
        return stripChars(strIn, chars, true);
    }

    /**
     * Return a string that has any of these given chars stripped off the end of
     * the given string
     * 
     * @param strIn
     *            the incoming string
     * @param chars
     *            an array of chars to be stripped
     * @return a String copy of strIn with those characters removed or strIn if
     *         nothing is to be removed
     */
    static String stripTrailing(String strIn, char[] chars) {
        return stripChars(strIn, chars, false);
    }

    private static String stripChars(String strIn, char[] chars, boolean bLeading) {
        String strOut = strIn;
        if (strIn != null && chars != null) {
            int iLen = strIn.length();
            // Leading mode scans forward from 0, trailing mode backward from the end. If every
            // char is stripped, iPos ends at iLen or -1 and the result is "". For example, "  ab "
            // gives "ab " in leading mode and "  ab" in trailing mode.
            int iPos = bLeading ? 0 : (iLen - 1);
            while (iPos >= 0 && iPos < iLen) {
                char ch = strIn.charAt(iPos);
                boolean bFoundOne = false;
                for (int i = 0; i < chars.length; i++) {
                    if (ch == chars[i]) {
                        bFoundOne = true;
                        break;
                    }
                }
                if (bFoundOne) {
                    if (bLeading) {
                        iPos++;
                    } else {
                        iPos--;
                    }
                } else {
                    break;
                }
            }
            strOut = bLeading ? strIn.substring(iPos) : strIn.substring(0,
                    iPos + 1);
        }
        return strOut;
    }

}
