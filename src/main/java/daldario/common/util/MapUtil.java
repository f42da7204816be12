/*
 * Compares two maps and reports each difference to a callback. A pass over the new map reports
 * added and changed keys, then a pass over the old map reports removed keys.
 */
package daldario.common.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapUtil<K, V>
{

  private MapUtil()
  {
  }

  public static <K, V> void diff(HashMap<K, V> mapOld, HashMap<K, V> mapNew, DiffCallback<K, V> callback)
  {
    if(mapOld == null || mapNew == null || callback == null)
    {
      throw new IllegalArgumentException("mapOld, mapNew, callback cannot be null");
    }
    // Check for newly-added or changed.
    Set<Map.Entry<K, V>> entrySet = mapNew.entrySet();
    Iterator<Map.Entry<K, V>> itNew = entrySet.iterator();
    while(itNew.hasNext())
    {
      Map.Entry<K, V> pairNew = itNew.next();
      K keyNew = pairNew.getKey();
      V valueOld = mapOld.get(keyNew);
      V valueNew = pairNew.getValue();
      // A key missing from the old map and a key mapped to null there both count as added. With
      // old {a=1, b=2} and new {a=3, c=4}, a is changed, c is added and b is removed.
      if(valueOld == null)
      {
        callback.onKeyAdded(keyNew, valueNew);
      }
      else if(!valueOld.equals(valueNew))
      {
        callback.onValueChanged(keyNew, valueOld, valueNew);
      }
    }
    // Check for removed.
    entrySet = mapOld.entrySet();
    Iterator<Map.Entry<K, V>> itOld = entrySet.iterator();
    while(itOld.hasNext())
    {
      Map.Entry<K, V> pairOld = itOld.next();
      K keyOld = pairOld.getKey();
      V valueOld = pairOld.getValue();
      V valueNew = mapNew.get(keyOld);
      // Likewise, a key whose new value is null is reported as removed.
      if(valueNew == null)
      {
        callback.onKeyRemoved(keyOld, valueOld);
      }
    }
  }

  public interface DiffCallback<K, V>
  {

    public abstract void onKeyAdded(K key, V value);

    public abstract void onValueChanged(K key, V valueOld, V valueNew);

    public abstract void onKeyRemoved(K key, V value);
  }
}
