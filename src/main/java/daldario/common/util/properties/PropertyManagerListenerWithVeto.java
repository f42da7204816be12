package daldario.common.util.properties;

/**
 * Listener interface for property changes with veto capability. Before
 * property
 * changes are finalized, classes inheriting from
 * PropertyManagerListenerWithVeto will be notified of the property
 * change before
 * the change takes place. These listeners have the ability to
 * abort/veto a property change by having their method return false.
 */
public interface PropertyManagerListenerWithVeto extends PropertyManagerListener {
  /**
   * Called before a property is added; returning false vetoes the addition.
   * 
   * @param prop
   *          Property that is sought to be added
   * @return True if the given property is acceptable and should be added. Else
   *         false.
   */
  public boolean onAboutToAddProperty(Property prop);

  /**
   * Called before a property is removed; returning false vetoes the removal.
   * 
   * @param prop
   *          Property that is sought to be removed
   * @return True if the given property is acceptable and may be removed. Else
   *         false.
   */
  public boolean onAboutToRemoveProperty(Property prop);
}
