/*
 * Runs the public methods of an object that carry JUnit-style annotations, recognizing each
 * annotation by parsing its string form. run makes three passes over the object's class hierarchy:
 * BeforeClass, then Test, then AfterClass. runMethods recurses to the superclass before scanning a
 * class's own declared methods, and wraps every Test method in nested Before and After passes.
 * invoke calls each method without arguments and judges the outcome against the expected exception
 * parsed from its annotation.
 */
package daldario.common.util;

import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Executes JUnit-annotated test cases.
 * <br/>Applications can generally use the junit.jar to run test cases.
 * The JunitTestRunner is specifically for running junit-type test cases from
 * an installed app.
 * <br/>Public methods with the following annotations will be executed, those
 * of superclasses first:
 * <ol>
 * <li>methods with {@literal @}BeforeClass annotation first</li>
 * <li>methods with {@literal @}Before annotation before each {@literal @}Test</li>
 * <li>methods with {@literal @}Test annotation any order</li>
 * <li>methods with {@literal @}After annotation after each {@literal @}Test</li>
 * <li>methods with {@literal @}AfterClass annotation</li>
 * </ol>
 */
public class JunitTestRunner
{

  /**
   * Shared sink that discards output. It is used when the caller gives no stream and for every
   * non-Test method, so only test results reach the caller's stream.
   */
  private static final PrintStream s_psNull = new PrintStream(new NullOutputStream());

  /**
   * @param test an object with JUnit annotated test case methods
   * @param output target output stream
   * @return true if all tests passed
   */
  public static boolean run(Object test, PrintStream output)
  {
    if(test == null)
    {
      throw new IllegalArgumentException("test cannot be null");
    }
    if(output == null)
    {
      output = s_psNull;
    }
    // The non-short-circuit &= evaluates every pass even after a failure, so AfterClass methods
    // still run when a test fails.
    boolean bOk = true;
    bOk &= runMethods(test, test.getClass(), JunitAnnotation.Type.BeforeClass, true, output);
    bOk &= runMethods(test, test.getClass(), JunitAnnotation.Type.Test, false, output);
    bOk &= runMethods(test, test.getClass(), JunitAnnotation.Type.AfterClass, true, output);
    return bOk;
  }

  private static boolean runMethods(Object test, Class<?> clazz, JunitAnnotation.Type type, boolean bStatic, PrintStream output)
  {
    if(type == JunitAnnotation.Type.None)
    {
      throw new IllegalArgumentException("type cannot be 'None'");
    }

    boolean bOk = true;
    // Recursion stops at the root class, whose superclass is null, so superclass methods of a
    // given kind run before the subclass's own.
    Class<?> parentClazz = clazz.getSuperclass();
    if(parentClazz != null)
    {
      // Execute the parent annotation methods FIRST.
      bOk &= runMethods(test, parentClazz, type, bStatic, output);
    }

    Method[] methods = clazz.getDeclaredMethods();
    // One parser serves the whole scan; its fields are read only after parseAnnotations returns
    // true for the current method.
    JunitAnnotation ja = new JunitAnnotation();
    for(int i = 0; i < methods.length; i++)
    {
      final Method m = methods[i];
      final int iMods = m.getModifiers();
      final boolean bMethdStatic = Modifier.isStatic(iMods);
      // BeforeClass and AfterClass run only from static methods, and Test, Before and After run
      // only from instance methods, as chosen by the caller's bStatic.
      if(bMethdStatic == bStatic && Modifier.isPublic(iMods) && !Modifier.isAbstract(iMods))
      {
        if(ja.parseAnnotations(m.getAnnotations()))
        {
          if(ja.getType() == type)
          {
            if(ja.getType() == JunitAnnotation.Type.Test)
            {
              // Before and After methods come from clazz, the class declaring this test, and its
              // superclasses, and they rerun around every test. The nested call uses its own
              // parser, so ja still reads Test afterwards.
              bOk &= runMethods(test, clazz, JunitAnnotation.Type.Before, false, output);
            }
            bOk &= invoke(m, test, ja, output);
            if(ja.getType() == JunitAnnotation.Type.Test)
            {
              bOk &= runMethods(test, clazz, JunitAnnotation.Type.After, false, output);
            }
          }
        }
      }
    }
    return bOk;
  }

  private static boolean invoke(Method m, Object test, JunitAnnotation ja, PrintStream output)
  {
    if(ja.getType() != JunitAnnotation.Type.Test)
    {
      output = s_psNull;
    }
    Throwable exp = null;
    try
    {
      output.print("Executing: " + m.getName());
      m.invoke(test, (Object[])null);
    }
    catch(InvocationTargetException e)
    {
      // Unwraps what the method body threw so it can be compared by class. Any other failure to
      // call, such as a method needing arguments, also counts as a thrown exception.
      exp = e.getTargetException();
    }
    catch(Throwable e)
    {
      exp = e;
    }
    boolean bOk;
    boolean bExpExpected = ja.isExceptionExpected();
    // Names are compared exactly: with expected java.io.IOException, a thrown
    // java.io.FileNotFoundException fails, and so does returning normally.
    if(bExpExpected && !ja.isExceptionOk(exp))
    {
      bOk = false;
      output.println(" ... expected exception " + ja.getExpectedExceptionName());
    }
    else if(!bExpExpected && exp != null)
    {
      bOk = false;
      output.println(" ... unexpected exception " + exp.toString());
      exp.printStackTrace(output);
    }
    else
    {
      bOk = true;
      output.println(" ... OK");
    }
    return bOk;
  }

  // Member Class: =================================
  static class JunitAnnotation
  {

    enum Type
    {

      None, BeforeClass, AfterClass, Before, After, Test
    };
    private Type m_type = Type.None;
    private String m_strExpectedException = "";
    private long m_lTimeout = -1;

    JunitAnnotation()
    {
    }

    /**
     * Returns true at the first annotation naming a recognized kind, leaving the fields describing
     * it. Returns false for a null or empty array, or when no annotation is recognized.
     */
    boolean parseAnnotations(Annotation[] annots)
    {
      boolean bRet = false;
      if(annots == null)
      {
        bRet = false;
      }
      else
      {
        for(int i = 0; i < annots.length && !bRet; i++)
        {
          bRet = parseAnnotation(annots[i].toString());
        }
      }
      return bRet;
    }

    private boolean parseAnnotation(String strAnnotation)
    {
      m_type = Type.None;
      m_lTimeout = -1;
      m_strExpectedException = "";
      boolean bFound = false;
      if(StringUtil.hasChars(strAnnotation))
      {
        bFound = false;
        // For @org.junit.Test(expected=class java.io.IOException, timeout=0), group 1 is
        // org.junit.Test and group 2 is the parenthesized list. A string without parentheses does
        // not match.
        Pattern pat = Pattern.compile("(org\\.junit\\.[^(]*)(\\(.*\\))");
        Matcher mat = pat.matcher(strAnnotation);
        if(mat.find())
        {
          Type type = parseType(mat.group(1));
          if(type != Type.None)
          {
            bFound = true;
            m_type = type;
            parseParams(mat.group(2));
          }
        }
      }
      return bFound;
    }

    private Type parseType(String strAnnotName)
    {
      Type type = Type.None;
      if("org.junit.BeforeClass".equals(strAnnotName))
      {
        type = Type.BeforeClass;
      }
      else if("org.junit.AfterClass".equals(strAnnotName))
      {
        type = Type.AfterClass;
      }
      else if("org.junit.Before".equals(strAnnotName))
      {
        type = Type.Before;
      }
      else if("org.junit.After".equals(strAnnotName))
      {
        type = Type.After;
      }
      else if("org.junit.Test".equals(strAnnotName))
      {
        type = Type.Test;
      }
      return type;
    }

    private void parseParams(String strParams)
    {
      if(StringUtil.hasChars(strParams))
      {
        // For that list, group 3 is java.io.IOException and group 6 is 0. For () both are empty,
        // so there is no expected exception and no timeout.
        Pattern pat = Pattern.compile("(\\()(expected=class )?([^,]*)?(, )?(timeout=)?([0-9]*)?(\\))");
        Matcher mat = pat.matcher(strParams);
        if(mat.find())
        {
          final String strExp = mat.group(3);
          final String strTimeout = mat.group(6);
          // org.junit.Test$None is JUnit's default for expected and means no exception is
          // expected.
          if(StringUtil.hasChars(strExp) && !strExp.equals("org.junit.Test$None"))
          {
            m_strExpectedException = strExp;
          }
          if(StringUtil.hasChars(strTimeout))
          {
            try
            {
              m_lTimeout = Long.parseLong(strTimeout);
            }
            catch(NumberFormatException e)
            {
              // The group holds only digits, so this happens when the number is too large for a
              // long, and the timeout becomes 0.
              m_lTimeout = 0L;
            }
          }
        }
      }
    }

    Type getType()
    {
      return m_type;
    }

    long getTimeout()
    {
      return m_lTimeout;
    }

    boolean isExceptionOk(Throwable e)
    {
      boolean bOk = false;
      if(e == null)
      {
        bOk = false;
      }
      else
      {
        String str = e.getClass().getName();
        bOk = m_strExpectedException.equals(str);
      }
      return bOk;
    }

    boolean isExceptionExpected()
    {
      return StringUtil.hasChars(m_strExpectedException);
    }

    String getExpectedExceptionName()
    {
      return m_strExpectedException;
    }
  }
}
