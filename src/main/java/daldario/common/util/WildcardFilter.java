package daldario.common.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Filenames or directories that match a user input wildcard. Supports <code>*</code> and <code>?</code>.
 * <p>
 * Converts the wildcard name filter to a {@link java.util.regex.Pattern} in order to have a Java-compatible test against a
 * filename.
 **/
public class WildcardFilter implements FileFilter, FilenameFilter {
   private Pattern m_regex;
   private boolean m_bMatchAllDirectories;


   /**
    * Constructor.
    * @param strPattern Wildcard search pattern to apply to directory entry names.
    * @param bCaseSensitive True for case-sensitive matching, false for not.
    * @throws java.util.regex.PatternSyntaxException
    */
   public WildcardFilter(String strPattern, boolean bCaseSensitive) throws PatternSyntaxException {
      if (strPattern == null || strPattern.length() < 1) {
         // An empty or null pattern becomes "*", which matches every name.
         strPattern = "*";
      }
      strPattern = wildcardToRegex(strPattern);

      // Without UNICODE_CASE, case-insensitive matching folds only US-ASCII letters.
      m_regex = Pattern.compile(strPattern, (bCaseSensitive) ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE);

      m_bMatchAllDirectories = false;
   }


   /**
    * Adjusts the given input filter to be in Java regex form.
    * @param strPattern The wildcard-based search parameter.
    * @return A regex based search parameter.
    */
   private String wildcardToRegex(String strPattern) {
      int iLen = strPattern.length();
      StringBuilder sb = new StringBuilder(iLen * 2);
      sb.append('^');
      // Both * and ? are escaped here too, so the replace below can find them as \* and \?.
      String strMetaChars = "^[.${*(\\+)|?<>"; // Add a backslash in front of each of these meta-chars

      for (int i = 0; i < iLen; i++) {
         char ch = strPattern.charAt(i);
         if (strMetaChars.indexOf(ch) > -1) {
            sb.append('\\');
         }
         sb.append(ch);
      }
      sb.append('$');
      // Example: "a*.txt" becomes ^a.*\.txt$ and "?.log" becomes ^.\.log$. The anchors make the
      // whole name match, not a substring.
      return sb.toString().replace("\\*", ".*").replace("\\?", "."); // replace added backslashes
   }


   /**
    * Causes all directory objects to match to the filter.
    * @param bMatchAllDirectories True to force directories to always match.
    */
   public void forceMatchAllDirectories(boolean bMatchAllDirectories) {
      m_bMatchAllDirectories = bMatchAllDirectories;
   }


   /**
    * Checks if <i>file</i> matches the filter parameters.
    * @param file The file object to compare.
    * @return True if the file matches the set directory/wildcard spec.
    */
   @Override
   public boolean accept(File file) {
      boolean bRet;
      if (file == null) {
         bRet = false;
      } else if (m_bMatchAllDirectories && file.isDirectory()) {
         bRet = true;
      } else {
         String strName = file.getName();
         Matcher matcher = m_regex.matcher(strName);
         // Only the last path element is tested, never the parent directories.
         bRet = matcher.matches();
      }
      return bRet;
   }


   /**
    * Interface shim.
    * @param dir File directory path.
    * @param strName File name.
    * @return Result of <code>accept (new File (dir, strName))</code>.
    */
   @Override
   public boolean accept(File dir, String strName) {
      return accept(new File(dir, strName));
   }
}
