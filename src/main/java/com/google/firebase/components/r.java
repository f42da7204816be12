package com.google.firebase.components;

final class r implements com.google.firebase.b.a_2 {
  private final c_2 a;
  private final b_2 b;

  private r(c_2 component, b_2 container) {
    this.a = component;
    this.b = container;
  }

  public static com.google.firebase.b.a_2 a(c_2 component, b_2 container) {
    return new r(component, container);
  }


  @Override
  public final Object a() {
    return this.a.a(this.b);
  }
}
