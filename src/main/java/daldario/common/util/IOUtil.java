package daldario.common.util;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Class for holding I/O related utility methods
 */

@Immutable
public class IOUtil
{
    /**
     * Prevent instance creation 
     */
    private IOUtil() { }
    
    /**
     * Calls flush on a Flushable instance.
     * Ignores null instance, catches and returns any IOException that is thrown on flush.
     * @param flushable - the Flushable instance to be flushed. Can be null
     * @return null if the flushable is null or if flushing the instance completed with no exception, 
     * or the exception thrown on flushing
     */
    
    public static IOException flush(final Flushable flushable)
    {
        IOException exp = null;
        
        if(null != flushable)
        {
            try
            {
                flushable.flush();
            }
            catch(final IOException e)
            {
                exp = e;
            }
        }
        return exp;
    }
    
    /**
     * Calls close on a Closeable instance.
     * Ignores null instance, catches and returns any IOException that is thrown after close.
     * @param closeable - the Closeable instance to close. Can be null
     * @return null if the closeable is null or if closing the instance caused no exception, 
     * or the exception thrown on closing
     */
    
    public static IOException close(final Closeable closeable)
    {
        // Only IOException is captured. Runtime exceptions from close() still propagate.
        IOException exp = null;

        if(null != closeable)
        {
            try
            {
                closeable.close();
            }
            catch(final IOException e)
            {
                exp = e;
            }
        }
        return exp;
    }
    

}
