package daldario.common.util;

import daldario.common.util.logger.Logger;

import java.io.File;
import java.io.IOException;

public class PathUtil
{

  /**
   * @param dirParent the parent file may not exist, but it must be a directory
   * @param strChild the child must be a path based on the parent
   * @return a new file representing the path of the child 
   */
  public static final File combine(File dirParent, String strChild)
  {
    if(dirParent == null)
    {
      throw new IllegalArgumentException("dirParent cannot be null");
    }
    if(strChild == null)
    {
      throw new IllegalArgumentException("strChild cannot be null");
    }

    // An absolute child is returned as-is and ignores the parent.
    File fileCombined = new File(strChild);
    if(!fileCombined.isAbsolute())
    {
      fileCombined = new File(dirParent, strChild);
    }
    return fileCombined;
  }

  public static final File combine(String strDirParent, String strChild)
  {
    return combine(new File(strDirParent), strChild);
  }

  /**
   * @return the file's name without its path and, if bIncludeExtension is false,
   * without its extension.
   */
  public static final String getFilename(File file, boolean bIncludeExtension)
  {
    if(file == null)
    {
      throw new IllegalArgumentException("file cannot be null");
    }
    String str = file.getName();
    if(!bIncludeExtension)
    {
      // Requiring iPos > 0 keeps names with a leading dot, like ".profile", whole. "a.tar.gz"
      // gives "a.tar".
      final int iPos = str.lastIndexOf('.');
      if(iPos > 0)
      {
        str = str.substring(0, iPos);
      }
    }
    return str;
  }

  /**
   * @return the file's extension, without its path and without the period, or
   * an empty string if there is no period or the only period in the file is the first character.
   */
  public static final String getFileExtension(File file)
  {
    if(file == null)
    {
      throw new IllegalArgumentException("file cannot be null");
    }
    String strExt = "";
    final String str = file.getName();
    final int iPos = str.lastIndexOf('.');
    // Examples: "a.tar.gz" gives "gz", "name." gives "", and ".profile" gives "".
    if(iPos > 0 && iPos < str.length())
    {
      strExt = str.substring(iPos + 1);
    }
    return strExt;
  }

  /**
   * @param strFile this can be an empty string or a valid file path
   * @return a valid file path, either strFile, or strFile + the system's default file separator.
   */
  public static final String appendFileSeparator(String strFile)
  {
    // Null or empty input is returned unchanged. Either slash, or the platform separator, counts
    // as already terminated.
    String strRet = strFile;
    String strSep = System.getProperty("file.separator");
    if(strFile != null && strFile.length() > 0)
    {
      if(strFile.endsWith("/") || strFile.endsWith("\\") || strFile.endsWith(strSep))
      {
        // all is well
      }
      else
      {
        strRet += strSep;
      }
    }
    return strRet;
  }

  /**
   * @return true if the file system is case-sensitive
   * @throws IOException if the temp file cannot be created
   */
  public static final boolean isCaseSensitive(File fileDir) throws IOException
  {
    boolean bCaseSensitive;
    // Probes by creating a real temp file, so the directory must be writable. A null or empty path
    // uses the working directory.
    File fileTemp = File.createTempFile("tmp", null,
                                        fileDir == null || fileDir.getPath().length() < 1
                                        ? new File(System.getProperty("user.dir"))
                                        : fileDir);
    // The temp name always contains the lower-case "tmp", so the upper-cased path differs. If that
    // path does not resolve, the file system is case-sensitive.
    File fileCheck = new File(fileTemp.getAbsolutePath().toUpperCase());
    bCaseSensitive = !fileCheck.exists();
    // A failed delete is only logged, and the result is still returned.
    boolean bDeleted = fileTemp.delete();
    if(!bDeleted)
    {
      Logger.s_def.log("common.warning", "Could not delete temp file {0}", fileTemp);
    }
    return bCaseSensitive;
  }

  public static final boolean isCaseSensitive(String strDir) throws IOException
  {
    return isCaseSensitive( new File(strDir));
  }

  /**
   * @param fileParentDir parent directory, absolute preferred
   * @param fileChildDir child directory, absolute preferred
   * @return true only if fileChildDir lies below fileParentDir
   */
  public static final boolean isChildPath(File fileParentDir, File fileChildDir)
  {
    if(fileParentDir == null || fileChildDir == null)
    {
      return false;
    }
    else
    {
      boolean bChild = false;
      // Paths are made absolute but not canonical, so ".." and symbolic links are not resolved
      // before comparing.
      fileParentDir = fileParentDir.getAbsoluteFile();
      fileChildDir = fileChildDir.getAbsoluteFile();
      // Starts at the child's parent, so a directory is never its own child.
      File fileTestDir = fileChildDir.getParentFile();
      while(fileTestDir != null)
      {
        if(fileParentDir.equals(fileTestDir))
        {
          bChild = true;
          break;
        }
        fileTestDir = fileTestDir.getParentFile();
      }
      return bChild;
    }
  }

  public static File getCurrentDirectory()
  {
    // The path keeps the trailing ".", e.g. "/work/.".
    return new File(".").getAbsoluteFile();
  }
}
