/*
 * Checked exception with no message, signalling an unusable property value.
 */
package daldario.property;

public class PropertyException extends Exception {}
