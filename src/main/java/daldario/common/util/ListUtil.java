/*
 * Sorts lists into natural order in place, optionally appending elements first, and returns the
 * same list object. A CopyOnWriteArrayList is sorted through an ArrayList copy and then refilled.
 */
package daldario.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.Immutable;

@Immutable
public class ListUtil
{

  private ListUtil()
  {
  }

  /**
   * Wraps the single element in a one-element list and delegates to the collection version.
   */
  public static <T extends Comparable<? super T>> List<T> addAndSort(List<T> list, T elemAdd)
  {
    ArrayList<T> listAdd = new ArrayList<T>(1);
    listAdd.add(elemAdd);
    return addAndSort(list, listAdd);
  }

  public static <T extends Comparable<? super T>> List<T> addAndSort(List<T> list, Collection<? extends T> c)
  {
    if(list instanceof CopyOnWriteArrayList)
    {
      // CopyOnWriteArrayList cannot be sorted in place; sort a copy.
      ArrayList<T> sortable = new ArrayList<T>(list);
      // A null collection adds nothing, so the call reduces to a plain sort.
      if(c != null)
      {
        sortable.addAll(c);
      }
      Collections.sort(sortable);
      list.clear();      
      list.addAll(sortable);
    }
    else
    {
      if(c != null)
      {
        list.addAll(c);
      }
      Collections.sort(list);
    }
    return list;
  }

  public static <T extends Comparable<? super T>> List<T> sort(List<T> list)
  {
    if(list instanceof CopyOnWriteArrayList)
    {
      // CopyOnWriteArrayList cannot be sorted in place; sort a copy.
      ArrayList<T> sortable = new ArrayList<T>(list);
      Collections.sort(sortable);
      list.clear();
      list.addAll(sortable);
    }
    else
    {
      Collections.sort(list);
    }
    return list;
  }
}
