/*
 * Wraps one fixed value as a c_2 whose a(container) ignores its container argument.
 */
package com.google.firebase.components;

final class j implements c_2 {

  private final Object a;

  private j(Object value) {
    this.a = value;
  }

  public static c_2 a(Object value) {
    return new j(value);
  }

  @Override
  public final Object a(b_2 container) {
    return a_2.access$9500(a);
  }
}
