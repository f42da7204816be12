package daldario.common.util.properties;

import daldario.common.util.ListenerList;
import daldario.common.util.logger.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages a collection of Property objects.
 */
public class PropertyManager {
  /**
   * Name of this PropertyManager for identification purposes; (optional but
   * useful).
   */
  private final String m_strPropMgrName;

  /**
   * Listeners which are only to be notified after property changes are finalized.
   */
  private final ListenerList<PropertyManagerListener> m_listeners;

  /**
   * Listeners which are to be notified before property changes are finalized.
   */
  private final ListenerList<PropertyManagerListenerWithVeto> m_listenersWithVeto;

  /**
   * All the properties currently managed by this PropertyManager.
   */
  private final ConcurrentHashMap<String, Property> m_hshProps;

  /**
   * Guards only the duplicate check and insert in addProperty; removeProperty and the
   * notifications run without it.
   */
  private final Object m_lock;

  public PropertyManager() {
    m_strPropMgrName = "";
    m_listeners = new ListenerList<PropertyManagerListener>();
    m_listenersWithVeto = new ListenerList<PropertyManagerListenerWithVeto>();
    m_hshProps = new ConcurrentHashMap<String, Property>();
    m_lock = new Object();
  }

  public PropertyManager(final String strPropMgrName) {
    if (strPropMgrName == null) {
      throw new IllegalArgumentException("strPropMgrName cannot be null");
    }

    m_strPropMgrName = strPropMgrName;
    m_listeners = new ListenerList<PropertyManagerListener>();
    m_listenersWithVeto = new ListenerList<PropertyManagerListenerWithVeto>();
    m_hshProps = new ConcurrentHashMap<String, Property>();
    m_lock = new Object();
  }

  public String getName() {
    return m_strPropMgrName;
  }

  public Property addProperty(final String strName, final PropertyType type, final Object value)
      throws PropertyExistsException, IncompatiblePropTypeException, VetoChangeException {
    return addProperty(strName, type, value, null);
  }

  public Property addProperty(final String strName, final PropertyType type, final Object value,
      final PropertyListener listener) throws PropertyExistsException, IncompatiblePropTypeException,
      VetoChangeException {
    if (strName == null) {
      throw new IllegalArgumentException("strName cannot be null");
    }

    // The fourth argument is passed as null. The listener is attached afterwards but before the
    // add, so it still hears the forced initial-value notification.
    Property prop = new Property(strName, type, value, null);

    if (listener != null) {
      prop.addListener(listener);
    }

    return addProperty(strName, prop);
  }

  /**
   * Add a property to this PropertyManager.
   * 
   * @param strName
   *          Name of the property to add.
   * @param prop
   *          Property to add.
   * @return Property that was just added to this PropertyManager.
   * @throws PropertyExistsException
   *           if a property with the given name already exists in the
   *           PropertyManager.
   */
  public Property addProperty(final String strName, final Property prop) throws PropertyExistsException,
      VetoChangeException {
    // Every rejection path (null name, veto, duplicate name) strips the property's listeners
    // before throwing, so a caller's listener is not left on a property that was never added.
    if (strName == null) {
      if (prop != null) {
        prop.removeAllListeners();
      }

      throw new IllegalArgumentException("name cannot be null");
    }
    if (prop == null) {
      throw new IllegalArgumentException("prop cannot be null");
    }

    // Veto listeners run before the lock is taken. A property can therefore pass the veto and
    // still be rejected as a duplicate.
    if (!(fireAboutToAddPropertyNotification(prop))) {
      // Veto received
      prop.removeAllListeners();
      throw new VetoChangeException();
    }

    // The check and the put share one lock, so two concurrent adds with the same name cannot both
    // succeed.
    synchronized (m_lock) {
      if (getProperty(strName) != null) {
        // Property already exists; remove its listeners and throw exception
        // No need to fire property removed event because
        // firePropertyAddedNotification will not have been fired yet
        prop.removeAllListeners();
        throw new PropertyExistsException("name=" + strName);
      }

      m_hshProps.put(strName, prop);
    }

    // Fired outside the lock, so listeners may call back into this manager.
    firePropertyAddedNotification(prop);

    // Force onPropertyChanged event to fire so listeners are informed
    // of the property's initial value
    prop.forceValueChangeNotification();

    return prop;
  }

  public void removeProperty(final Property prop) throws VetoChangeException {
    if (prop != null) {
      removeProperty(prop.getName());
    }
  }

  public void removeProperty(final String strName) throws VetoChangeException {
    if (null == strName) {
      throw new IllegalArgumentException("strName cannot be null");
    }

    // An unknown name is a silent no-op. No veto listener is asked and no event fires.
    Property prop = m_hshProps.get(strName);

    if (prop != null) {

      if (!(fireAboutToRemovePropertyNotification(prop))) {
        throw new VetoChangeException();
      }

      if (m_hshProps.remove(strName, prop)) {
        firePropertyRemovedNotification(prop);
      }
    }
  }

  /**
   * Clears the map directly. Veto listeners are not consulted and no removed events fire.
   */
  public void removeAllProperties() {
    m_hshProps.clear();
  }

  /**
   * Get a property managed by this PropertyManager.
   * 
   * @param strName
   *          Name of the property to obtain.
   * @return Property with the given name, or null if not found.
   */
  public Property getProperty(final String strName) {
    return m_hshProps.get(strName);
  }

  /**
   *          Adds a Listener for any/all property changes to this PropertyManager.
   */
  public void addListener(final PropertyManagerListener listener) {
    m_listeners.addListener(listener);

    // A veto listener is registered in both lists, so it receives the about-to calls and the
    // after-the-fact calls.
    if (listener instanceof PropertyManagerListenerWithVeto) {
      m_listenersWithVeto.addListener((PropertyManagerListenerWithVeto) listener);
    }
  }

  /**
   *          Remove a Listener added by addListener. If the listener was not
   *          previously added, this method has no effect.
   */
  public void removeListener(final PropertyManagerListener listener) {
    m_listeners.removeListener(listener);

    try {
      // For a listener without veto capability the cast throws, which just means there is nothing
      // to remove from the veto list.
      m_listenersWithVeto.removeListener((PropertyManagerListenerWithVeto) listener);
    }
    catch (ClassCastException e) {
    }
  }

  private boolean fireAboutToAddPropertyNotification(final Property prop) {
    boolean bRet;

    // With no veto listeners the change is always approved.
    if (m_listenersWithVeto.isEmpty()) {
      bRet = true;
    }
    else {
      bRet = true;

      Iterator<PropertyManagerListenerWithVeto> it = m_listenersWithVeto.elements();
      // Stops at the first false. A listener that throws is logged and counts as approval, because
      // bRet is left unchanged.
      while (it.hasNext() && bRet) {
        try {
          bRet &= it.next().onAboutToAddProperty(prop);
        }
        catch (Exception exp) {
          Logger.s_def.log("common.exception", exp, "Exception when firing about-to-add-property event.", null);
        }
      }
    }

    return bRet;
  }

  private boolean fireAboutToRemovePropertyNotification(final Property prop) {
    boolean bRet;

    if (m_listenersWithVeto.isEmpty()) {
      bRet = true;
    }
    else {
      bRet = true;

      Iterator<PropertyManagerListenerWithVeto> it = m_listenersWithVeto.elements();
      // Same rule as for adds: the first false stops the loop, and a thrown exception counts as
      // approval.
      while (it.hasNext() && bRet) {
        try {
          bRet &= it.next().onAboutToRemoveProperty(prop);
        }
        catch (Exception exp) {
          Logger.s_def.log("common.exception", exp, "Exception when firing about-to-remove-property event.",
              null);
        }
      }
    }

    return bRet;
  }

  private void firePropertyAddedNotification(final Property prop) {
    if (!m_listeners.isEmpty()) {
      Iterator<PropertyManagerListener> it = m_listeners.elements();
      while (it.hasNext()) {
        // Each call is caught separately so one failing listener does not keep the rest from being
        // notified.
        try {
          it.next().onPropertyAdded(prop);
        }
        catch (Exception exp) {
          Logger.s_def.log("common.exception", exp, "Exception when firing property-added event.", null);
        }
      }
    }
  }

  private void firePropertyRemovedNotification(final Property prop) {
    if (!m_listeners.isEmpty()) {
      Iterator<PropertyManagerListener> it = m_listeners.elements();
      while (it.hasNext()) {
        try {
          it.next().onPropertyRemoved(prop);
        }
        catch (Exception exp) {
          Logger.s_def.log("common.exception", exp, "Exception when firing property-removed event.", null);
        }
      }
    }
  }

  public Property[] getProperties() {
    // Copied first so the array length matches the entries that are iterated, even while the live
    // map changes.
    HashMap<String, Property> map = new HashMap<String, Property>(m_hshProps);
    int iSize = map.size();

    Property[] props = new Property[iSize];
    int i = 0;
    Collection<Property> c = map.values();
    for (Iterator<Property> it = c.iterator(); it.hasNext(); i++) {
      props[i] = it.next();
    }

    return props;
  }

}
