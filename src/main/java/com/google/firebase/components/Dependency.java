/*
 * Holds one component's dependency on an interface as an immutable value: the interface class plus
 * two int flags, where required 1 means required and direct 0 means direct. Equality, hashing and
 * toString all use the three fields.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

/** Represents a component dependency.
 * 表示组件依赖
 * */
public final class Dependency {
  private final Class<?> anInterface;
  private final int required;
  private final int direct;

  private Dependency(Class<?> anInterface,int required,int direct){
    this.anInterface = Preconditions.checkNotNull(anInterface, "Null dependency anInterface.");
    this.required = required;
    this.direct = direct;
  }

  /**
   * Creates a required, direct dependency on the given interface.
   * 创建对给定接口的必需的直接依赖。
   * @param anInterface 依赖的接口
   * */
  public static Dependency a(Class<?> anInterface) {
    // Flags 1 and 0 make both b() and c() return true, and toString then shows required=true,
    // direct=true.
    return new Dependency(anInterface, 1, 0);
  }

  // 依赖的接口
  public final Class<?> a() {
    return anInterface;
  }

  // 是否为必需依赖
  public final boolean b() {
    return required == 1;
  }

  // 是否为直接依赖
  public final boolean c() {
    return direct == 0;
  }

  @Override
  public final boolean equals(Object o) {
    if (o instanceof Dependency) {  //判断 对象是Dependency类型
      Dependency other = (Dependency) o;
      // Classes are compared by identity, so two Dependency objects match only for the same Class
      // object and equal flags.
      return anInterface == other.anInterface && required == other.required && direct == other.direct;
    }
    return false;
  }

  @Override
  public final int hashCode() {
    // Multiply by 1000003, then XOR in each field in turn, so field order affects the hash; int
    // overflow simply wraps.
    int h = 1;
    h *= 1000003;
    h ^= anInterface.hashCode();
    h *= 1000003;
    h ^= required;
    h *= 1000003;
    h ^= direct;
    return h;

  }
  @Override
  public final String toString() {
    return "Dependency{" +
            "anInterface=" + anInterface +
            ", required=" + (required == 1) +
            ", direct=" + (direct == 0) +
            '}';
  }
}
