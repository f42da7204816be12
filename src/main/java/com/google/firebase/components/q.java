/*
 * Computes a value lazily, once, from the factory and container, and caches it, null included,
 * behind a sentinel with double-checked locking.
 */
package com.google.firebase.components;

final class q<T> implements com.google.firebase.b.a_2<T> {
  // 尚未初始化的标记
  private static final Object a = new Object();

  private volatile Object b = a;
  private volatile com.google.firebase.b.a_2<T> c;

  q(c_2<T> factory, b_2 container) {
    this.c = r.a(factory, container);
  }


  // 双重检查锁定：首次调用时创建实例并释放提供者
  @Override
  public final T a() {
    Object result = this.b;
    if (result == a) {
      synchronized (this) {
        result = this.b;
        if (result == a) {
          // If the factory throws, b keeps the sentinel and c is kept, so the next call retries.
          result = this.c.a();
          this.b = result;
          // Dropping the provider releases the factory and container after success.
          this.c = null;
        }
      }
    }
    return (T) result;
  }
}
