/*
 * Keeps distinct listeners in a copy-on-write list, so registration and firing can run on
 * different threads. Events are dispatched by calling a named listener method on each listener
 * through reflection.
 */
package daldario.common.util;

import daldario.common.util.logger.Logger;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class ListenerList<E extends Listener>
{

  private final CopyOnWriteArrayList<E> m_listeners = new CopyOnWriteArrayList<E>();

  public ListenerList()
  {
  }

  public void addListener(E listener)
  {
    if(listener == null)
    {
      throw new IllegalArgumentException("listener cannot be null");
    }
    // Duplicates by equals are ignored, so a listener added twice is notified once.
    m_listeners.addIfAbsent(listener);
  }

  public void removeListener(E listener)
  {
    if(listener == null)
    {
      throw new IllegalArgumentException("listener cannot be null");
    }
    m_listeners.remove(listener);
  }

  public void removeAllListeners()
  {
    m_listeners.clear();
  }

  public Iterator<E> elements()
  {
    return m_listeners.iterator();
  }

  public boolean isEmpty()
  {
    return m_listeners.isEmpty();
  }

  public void fireEvent(Class<E> listenerClazz, String strMethod, Object[] args)
  {
    ArgUtil.illegalIfNull(listenerClazz, "listenerClazz");
    ArgUtil.illegalIfEmpty(strMethod, "strMethod");
    Method method = null;
    Method[] arrMethods = listenerClazz.getMethods();
    // Takes the first public method with that name; for overloaded names, which one is chosen
    // depends on the order getMethods returns.
    for(int i = 0; i < arrMethods.length; i++)
    {
      Method m = arrMethods[i];
      if(m.getName().equals(strMethod))
      {
        method = m;
        break;
      }
    }
    if(method == null)
    {
      Object[] params =
      {
        strMethod, listenerClazz.getName()
      };
      String str = StringUtil.formatMessage("{0} is not a method of {1}", params);
      throw new IllegalArgumentException(str);
    }
    // Iterates a snapshot, so listeners added or removed during firing do not affect this pass.
    Iterator<E> it = elements();
    while(it.hasNext())
    {
      try
      {
        method.invoke(it.next(), args);
      }
      catch(Throwable e)
      {
        // A listener's failure, including arguments that don't fit the method, is logged and the
        // remaining listeners are still called.
        Logger.s_def.logException(e);
      }
    }
  }
}
