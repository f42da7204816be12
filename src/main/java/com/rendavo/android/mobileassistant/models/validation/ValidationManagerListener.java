/*
 * Callback through which a ValidationManager reports an error, passing itself.
 */
package com.rendavo.android.mobileassistant.models.validation;

public interface ValidationManagerListener
{
	public void onErrorReceived(ValidationManager validationManager);
}
