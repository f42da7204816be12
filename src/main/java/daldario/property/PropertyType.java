/*
 * Value kinds that Property2.getStringValue switches on when rendering values.
 */
package daldario.property;

public enum PropertyType {
  INT, FLOAT, STRING, LIST, PROPMAP;
}
