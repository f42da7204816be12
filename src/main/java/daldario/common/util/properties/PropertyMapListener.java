package daldario.common.util.properties;

import daldario.common.util.Listener;

/**
 * Listener interface for observing changes to properties maps.
 */
public interface PropertyMapListener extends Listener {

  /**
   * 
   *          Possible actions that can be taken on a property map.
   */
  public static enum Action {
    /**
     * Property added to a property map.
     */
    ADDED,
    /**
     * Property removed from a property map.
     */
    REMOVED,
    /**
     * Value for a property within a property map changed.
     */
    UPDATED
  }

  /**
   * Called whenever the content of a property map changes.
   */
  public void onPropertyMapChanged(PropertyMap pmap, Action action, Property prop);
}
