/*
 * Keeps Property2 values by name in a ConcurrentHashMap, and bases lookup, equality, hashing and
 * the text form on that map's contents. A registry of PropertyInterface listeners is held
 * alongside.
 */
package daldario.property;

import daldario.util.ListenerRegistry;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class PropertyMap2 implements PropertyMapInterface {
  
  private final ConcurrentHashMap<String,Property2> properties = new ConcurrentHashMap<String,Property2>();
  
  private ListenerRegistry<PropertyInterface> listeners = new ListenerRegistry<PropertyInterface>();
  
  public Property2 getProperty(String strPropName) {
    // ConcurrentHashMap rejects null keys, so a null name is reported as IllegalArgumentException
    // instead. An absent name returns null.
    if (strPropName == null) throw new IllegalArgumentException("strPropName cannot be null");
    
    return properties.get(strPropName);
  } //--- getProperty
  
  //===============================================================
  // Object standard overridden methods
  //===============================================================
  
  @Override
  public boolean equals(Object obj) {
    
    if (obj == null) return false;
    if (!(obj instanceof PropertyMap2)) return false;
    
    PropertyMap2 propMap = (PropertyMap2) obj;
    
    // first compare sizes
    if (this.properties.size() != propMap.properties.size()) return false;

    // then every single entry
    return this.properties.equals(propMap.properties);
  } //--- equals
  
  @Override
  public int hashCode() {
    return this.properties.hashCode();
  } //--- hashCode
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    
    sb.append("PropertyMap[");
    Enumeration<String> keys = this.properties.keys();
    // The flag is false after the first pass, so ";" goes before every key but the first, giving
    // "PropertyMap[a=...;b=...]" in the map's iteration order.
    for (boolean first=true; keys.hasMoreElements(); first=false) {
      if (first==false) sb.append(";");
      
      String key = keys.nextElement();
      Property2 value = this.properties.get(key);
      
      sb.append(key).append("=").append(value!=null?value.toString():"null");
    }
    
    sb.append("]");
    return sb.toString();
  } //--- toString
}
