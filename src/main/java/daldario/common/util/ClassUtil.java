package daldario.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * <p>A set of useful <code>Class</code> utilities</p>
 * 
 */
public class ClassUtil {

    private ClassUtil() {}

    /**
     * <p>Determines whether <code>c1</code> and <code>c2</code> are both in the same package.</p>
     * 
     * @param c1
     * @param c2
     * 
     * @return
     *      <code>true</code> if <code>c1</code> and <code>c2</code> have the same package, <code>false</code> otherwise.
     */
    public static boolean isSamePackage(Class<?> c1, Class<?> c2) {
        // The comparison uses names only, so two classes with equal package names match regardless
        // of class loader. A null class throws.
        return getPackageName(c1).equals(getPackageName(c2));
    }


    /**
     * <p>Gets the name of the package that <code>c</code> is in.</p>
     * 
     * @param c
     * 
     * @return
     *      <code>c</code>'s package name. If <code>c</code> is in the <i>default</i> package, then empty string is returned.
     *      
     * @throws IllegalArgumentException
     *      If <code>c</code> is <code>null</code>.
     */
    public static String getPackageName(Class<?> c) {
        if (c == null) {
            throw new IllegalArgumentException("c cannot be null");
        }
        
        String strPackage = "";
        String strClassName = c.getName();
        // A class in the default package has no dot, so idx is -1 and the result is "".
        int idx = strClassName.lastIndexOf(".");
        if (idx > 0) {
            strPackage = strClassName.substring(0, idx);
        }
        
        return strPackage;
    }


    /**
     * <p>Gets an array containing the values of all the static String fields declared in <code>c</code>.</p>
     * 
     * @param c
     * @param bMustBeFinal
     *      Indicates whether the requested fields have to be declared final too.
     *      
     * @return
     *      The values of <code>c</code>'s fields. Fields whose value cannot be accessed are skipped; if <code>c</code> contains no such fields,
     *      then a zero-length array is returned.
     */
    public static String[] getAllStaticStrings(Class<?> c, boolean bMustBeFinal) {
        ArrayList<String> list = new ArrayList<String>();
        
        // Only fields declared on c itself are read, not inherited ones. A null c throws
        // NullPointerException.
        Field[] fields = c.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            int iModifiers = f.getModifiers();
            
            if (Modifier.isStatic(iModifiers) && (!bMustBeFinal || Modifier.isFinal(iModifiers)) &&
                    f.getType().equals(String.class)) {
                try {
                    // setAccessible is never called, so fields this class cannot access throw here
                    // and are skipped. A static field holding null adds a null entry.
                    String s = (String) f.get(null);
                    list.add(s);
                } catch (IllegalAccessException e) {
                    // Intentionally swallowed
                }
            }
        }
        
        String[] arrOut = new String[list.size()];
        
        return list.toArray(arrOut);
    }
}
