package daldario.common.util.logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.jcip.annotations.Immutable;

/**
 * Class containing standard log message keywords.
 *
 */
@Immutable
public class Keywords
{
    public static final String ALERT = "alert";

    public static final String CONFIG = "config";

    public static final String CRITICAL = "critical";

    public static final String DEBUG = "debug";
    
    public static final String EMERGENCY = "emergency";
    
    public static final String ERROR = "error";

    public static final String EXCEPTION = "exception";
    
    public static final String INFO = "info";

    /** Keyword used to indicate that a method has been entered. */
    public static final String METHOD_ENTER = "method_enter";
    
    /** Keyword used to indicate that a method has been entered. */
    @Deprecated
    public static final String METHOD_ENTRY = METHOD_ENTER;

    /** Keyword used to indicate that a method has been exited.  Normally used after a METHOD_ENTRY call. */
    public static final String METHOD_EXIT = "method_exit";

    public static final String NOTICE = "notice";

    public static final String WARNING = "warning";

    /**
     * describe in human readable form the content of all keyword
     * string into this class
     * @return the description in human-readable
     * form with comma as delimiter
     */
    @Override
    public String toString(){
    	// Uses getDeclaredFields, so for a subclass only that subclass's own constants are listed.
    	return Keywords.getAllStaticStrings(this.getClass());
    }
    
    /**
     * Gets the name and value of all static final string fields declared
     * in the input class, with comma as delimiter.
     * @param c the class to inspect
     * @return the description in human-readable form
     */
    public static String getAllStaticStrings(final Class<?> c){    	
    	// Only static final String fields qualify, in the order getDeclaredFields returns them.
    	// Output looks like "DEBUG='debug', ERROR='error'". A field that cannot be read shows ???
    	// as its value.
    	final StringBuilder sb = new StringBuilder();
    	String strDelim = "";
    	final Field[] fields = c.getDeclaredFields();    	
    	Field f;
    	int iModifiers;
    	
    	for (int i = 0; i < fields.length; i++){
    		f = fields[i];
    		iModifiers = f.getModifiers();    	
    		if (Modifier.isStatic(iModifiers) && Modifier.isFinal(iModifiers) && f.getType().equals(String.class)){
	    		sb.append(strDelim);
	    		sb.append(f.getName());
	    		sb.append("='");
	    		try{
	    			sb.append(f.get(null));
	    		}catch(IllegalAccessException ex){
	    			sb.append("???");
	    		}
	    		sb.append("'");
	    		strDelim = ", ";
    		}
    	}    	
    	return sb.toString();
    }    

}
