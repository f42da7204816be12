package daldario.atlas3ccl;

import daldario.util.Listener;
import daldario.atlas3ccl.protocol.EvtCxt;
import daldario.atlas3ccl.protocol.Result;

/**
 * These events are received for changes to the properties of a
 * {@link PropertyBag}.
 * 
 */
public interface PropertyBagListener extends Listener {
	/**
	 * Called when a property has been defined.
	 * 
	 * @param context    The context of the event.
	 * @param result     The result of the transaction.
	 * @param prop       The {@link Property} that was defined.
	 * @param propMgr    The {@link PropertyBag} that received this event.
	 */
	public void onPropertyDefined(EvtCxt context, Result result, Property prop, PropertyBag propMgr);

	/**
	 * Called when the permissions of a property have been updated.
	 * 
	 * @param context    The context of the event.
	 * @param result     The result of the transaction.
	 * @param prop       The {@link Property} that was updated.
	 * @param propMgr    The {@link PropertyBag} that received this event.
	 */
	public void onPropertyPermissionUpdated(EvtCxt context, Result result, Property prop, PropertyBag propMgr);

	/**
	 * Called when a property has been removed.
	 * 
	 * @param context    The context of the event.
	 * @param result     The result of the transaction.
	 * @param prop       The {@link Property} that was removed.
	 * @param propMgr    The {@link PropertyBag} that received this event.
	 */
	public void onPropertyRemoved(EvtCxt context, Result result, Property prop, PropertyBag propMgr);

	/**
	 * Called when the value of a property has been updated.
	 * 
	 * @param context    The context of the event.
	 * @param result     The result of the transaction.
	 * @param prop       The {@link Property} that was updated.
	 * @param propMgr    The {@link PropertyBag} that received this event.
	 */
	public void onPropertyUpdated(EvtCxt context, Result result, Property prop, PropertyBag propMgr);
}
