/*
 * Runnable that calls a(event) on the handler held as the given map entry's key when an executor
 * runs it; the entry's value is never read.
 */
package com.google.firebase.components;

import java.util.Map;

// 将事件交给订阅条目中的处理程序
final class p implements Runnable {
  private final Map.Entry a;
  private final com.google.firebase.a.a_2 b;
  private p(Map.Entry entry,com.google.firebase.a.a_2 event){
    this.a = entry;
    this.b = event;
    }
    public static Runnable a(Map.Entry entry,com.google.firebase.a.a_2 event){
     return new p(entry, event);
    }

    @Override
    public final void run() {
       ((com.google.firebase.a.b_2) a.getKey()).a(b);
    }
}
