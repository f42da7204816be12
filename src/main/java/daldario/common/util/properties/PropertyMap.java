/*
 * Keeps Property objects in a concurrent map keyed by each property's own name and relays changes
 * to PropertyMapListener observers. Putting a property registers the map as that property's
 * listener and removing it unregisters, so value changes come back through onPropertyChanged as
 * UPDATED events. Adds and removals fire ADDED and REMOVED through the same firing method. The map
 * can also write its properties to a Jackson JSON stream and rebuild itself from one.
 */
package daldario.common.util.properties;

import daldario.common.util.ListenerList;
import daldario.common.util.logger.Logger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Maps string property names to property values.
 */
public class PropertyMap implements PropertyListener {
  /**
   * Maps string property names to property values.
   */
  private final ConcurrentHashMap<String, Property> m_map;

  /**
   * List of listeners to observe changes in this property map.
   */
  private ListenerList<PropertyMapListener> m_listeners;

  public PropertyMap() {
    m_map = new ConcurrentHashMap<String, Property>();
    m_listeners = new ListenerList<PropertyMapListener>();
  }

  public Property getProperty(final String strPropName) {
    if (null == strPropName) {
      throw new IllegalArgumentException("strPropName cannot be null");
    }

    return m_map.get(strPropName);
  }

  public void putProperty(final Property prop) {
    if (null == prop) {
      throw new IllegalArgumentException("prop cannot be null");
    }

    // Registering before the put means value changes are reported as UPDATED from the moment the
    // property is in the map.
    prop.addListener(this);

    // A property with the same name replaces the earlier one, which is detached and reported as
    // REMOVED before the new ADDED; putting the same instance again skips REMOVED but still fires
    // ADDED.
    Property oldProp = m_map.put(prop.getName(), prop);
    if (oldProp != null && oldProp != prop) {
      oldProp.removeListener(this);

      firePropertyMapChangeEvent(PropertyMapListener.Action.REMOVED, oldProp);
    }

    firePropertyMapChangeEvent(PropertyMapListener.Action.ADDED, prop);
  }

  public void removeProperty(final String strPropName) {
    if (null == strPropName) {
      throw new IllegalArgumentException("strPropName cannot be null");
    }

    Property prop = m_map.remove(strPropName);
    if (prop != null) {
      prop.removeListener(this);

      firePropertyMapChangeEvent(PropertyMapListener.Action.REMOVED, prop);
    }
  }

  public void removeProperty(final Property prop) {
    if (null == prop) {
      throw new IllegalArgumentException("prop cannot be null");
    }

    Property p;
    // Matches by identity, not name, so every key mapped to this exact instance is removed, each
    // with its own REMOVED event; the map's key enumeration tolerates removal during the loop.
    for (Enumeration<String> e = m_map.keys(); e.hasMoreElements();) {
      String strKey = e.nextElement();
      p = m_map.get(strKey);
      if (p == prop) {
        p.removeListener(this);
        m_map.remove(strKey);

        firePropertyMapChangeEvent(PropertyMapListener.Action.REMOVED, p);
      }
    }
  }

  public void addListener(final PropertyMapListener listener) {
    m_listeners.addListener(listener);
  }

  public void removeListener(final PropertyMapListener listener) {
    m_listeners.removeListener(listener);
  }

  private void firePropertyMapChangeEvent(final PropertyMapListener.Action action, final Property prop) {
    if (!m_listeners.isEmpty()) {
      Iterator<PropertyMapListener> it = m_listeners.elements();

      while (it.hasNext()) {
        // A listener that throws is logged, and the remaining listeners are still notified.
        try {
          it.next().onPropertyMapChanged(this, action, prop);
        }
        catch (Exception exp) {
          Logger.s_def.log("common.exception", exp, "Exception while firing prop-map-changed event", null);
        }
      }
    }

  }

  @Override
  public boolean onPropertyAboutToChange(final Property prop, final Object oldValue, final Object newValue) {
    // This PropertyMap never vetoes a value change, so this method always
    // returns true.
    return true;
  }

  @Override
  public void onPropertyChanged(final Property prop, final Object oldValue, final Object newValue) {
    firePropertyMapChangeEvent(PropertyMapListener.Action.UPDATED, prop);
  }

  @Override
  public boolean equals(final Object objPropMap) {
    boolean bRet = false;

    if (null != objPropMap && objPropMap instanceof PropertyMap) {
      PropertyMap propMap = (PropertyMap) objPropMap;
      // Compares entries, so two maps are equal when they hold the same names mapped to equal
      // Property objects; listeners are not compared.
      if (m_map.size() == propMap.m_map.size() && m_map.equals(propMap.m_map)) {
        bRet = true;
      }
    }

    return bRet;
  }

  @Override
  public int hashCode() {
    return m_map.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("PropertyMap[");

    Property prop;
    boolean bFirst = true;
    // Builds e.g. "PropertyMap[a=...;b=...]", with ";" before every entry but the first; prop can
    // be null if the key is removed between keys() and get().
    for (Enumeration<String> e = m_map.keys(); e.hasMoreElements();) {
      if (!bFirst) {
        sb.append(";");
      }
      else {
        bFirst = false;
      }

      String strKey = e.nextElement();
      prop = m_map.get(strKey);
      sb.append(strKey);
      sb.append("=");
      sb.append(prop != null ? (prop.toString()) : ("null"));
    }

    sb.append("]");

    return sb.toString();
  }

  public void serialize(final JsonGenerator jsonGenerator) {
    Property prop;
    // Writes no enclosing array markers, while deserialize reads until END_ARRAY, so the caller
    // supplies the surrounding array.
    for (Enumeration<String> e = m_map.keys(); e.hasMoreElements();) {
      String strKey = e.nextElement();
      prop = m_map.get(strKey);
      if (null != prop) {
        prop.serialize(jsonGenerator);
      }
    }
  }

  public static PropertyMap deserialize(final JsonParser jsonParser) throws JsonParseException, IOException {
    PropertyMap propMap = new PropertyMap();

    Property prop;

    // The parser must already be inside the array; each element goes through putProperty, so a
    // later duplicate name replaces an earlier one.
    while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
      prop = Property.deserialize(jsonParser);

      propMap.putProperty(prop);
    }

    return propMap;
  }
}
