package daldario.common.util.properties;

import daldario.common.util.Listener;

/**
 * Each effective change brings two calls. onPropertyAboutToChange may veto it, and
 * onPropertyChanged follows only if no listener did.
 */
public interface PropertyListener extends Listener
{
	/**
	 * Prior to changing the property, the listeners are notified in case they want to
	 * freeze the property with its original value. The user should only pass valid property
	 * types. A String type should be a valid string. An int type should be a valid int value.
	 * A float type should be a valid float value...
	 * 
	 * @return True if the property can be changed, false if the property value is to remain unchanged
	 */
	boolean onPropertyAboutToChange(Property property, Object oldValue, Object newValue);
	
	/**
	 * Notifies the listeners that the property has changed a value.
	 * @param property The property that changed value.
	 * @param oldValue The old value
	 * @param newValue The new value
	 */
	void onPropertyChanged(Property property, Object oldValue, Object newValue);
}
