/*
 * Walks the keys of a supplied map and yields each key paired with its value; reset restarts the
 * walk, and toMap and toListValues return copies of the map and of its values.
 */
package daldario.atlas3ccl;

import daldario.util.ArgumentChecks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AtlasIterator<K,V> implements Iterator<AtlasIterator.Item<K,V>> {

  private final Map<K,V> m_map;
  private Iterator<K> m_it;
  
  public AtlasIterator(Map<K,V> map) {
    ArgumentChecks.checkNotNull(map, "map");
    m_map = map;
    m_it  = m_map.keySet().iterator();
  }
  
  @Override
  public boolean hasNext() {
    return m_it.hasNext();
  }
  
  @Override
  public AtlasIterator.Item<K,V> next() {
    K k = m_it.next();
    // A null key yields a null result instead of an Item, and the value is read from the map at
    // each call rather than captured when the iterator was built.
    return k != null ? new Item<K,V>(k, m_map.get(k)) : null;
  }
  
  @Override
  public void remove() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }
  
  public void reset() {
    m_it = m_map.keySet().iterator();
  }
  
  public Map<K,V> toMap() {
    return new HashMap<K,V>(m_map);
  }
  
  public List<V> toListValues() {
    return new ArrayList<V>(m_map.values());
  }
  
  public static class Item<K,V> {

    public final K key;
    public final V value;
    
    Item(K k, V v) {
      key   = k;
      value = v;
    }
  }
}
