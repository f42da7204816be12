package daldario.common.util.properties;

import daldario.common.util.Listener;

/**
 * Listener interface for property changes.
 */
public interface PropertyManagerListener extends Listener {

  /**
   * This method is fired AFTER a new property is added to a PropertyManager.
   * 
   * @param prop
   *          Property that was added.
   */
  public void onPropertyAdded(Property prop);

  /**
   * This method is fired AFTER a property is removed from a PropertyManager.
   * 
   * @param prop
   *          Property that was removed.
   */
  public void onPropertyRemoved(Property prop);
}
