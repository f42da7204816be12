/*
 * Thrown when a ContentValues row lacks a required calendar field.
 */
package com.rendavo.android.mobileassistant.models;

public class CalendarValuesException extends Exception {
	private static final long serialVersionUID = 1L;

	public CalendarValuesException() {
		super();
	}
}
