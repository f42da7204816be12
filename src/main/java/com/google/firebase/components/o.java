/*
 * Routes published events to subscribers by key, running each handler on the executor it
 * subscribed with. Events published before a() is called wait in queue b. a() takes that queue,
 * sets b to null and republishes the queued events in FIFO order, and from then on events are
 * dispatched at once. The map and the queue are guarded by this object's monitor, while handlers
 * run outside it.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class o implements com.google.firebase.a.c_2, com.google.firebase.a.d_2{
  /**
   * Default executor for the two-argument subscribe.
   */
  private final Executor c;
  //构造函数注入
  o(Executor executor){
    this.c = executor;
  }
  // must be synchronized on itself 必须对自身进行同步
  private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor>> a = new HashMap<>();
  // 待分发的事件队列，分发开始后为 null
  private Queue<com.google.firebase.a.a_2<?>> b = new ArrayDeque<>();


  /** 发布事件。
   *
   * 在 {@link #a()} 调用之前，事件被放入队列；
   * 之后，事件被分发给该事件类型的所有订阅者，
   * 每个处理程序都在其注册的执行器上被调用。
   */


  public void a(com.google.firebase.a.a_2<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      // A non-null queue means a() has not drained it yet, so the event waits instead of being
      // dispatched.
      if (b != null) {
        b.add(event);
        return;
      }
    }
    // Dispatch happens outside the lock; a ConcurrentHashMap entry set iterates weakly
    // consistently, so subscriptions made meanwhile do not throw here.
    for (Map.Entry<com.google.firebase.a.b_2<Object>, Executor> entry : b(event)) {
      entry.getValue().execute(p.a(entry, event));
    }
  }


  private synchronized Set<Map.Entry<com.google.firebase.a.b_2<Object>, Executor>> b(com.google.firebase.a.a_2<?> event) {
   //获取订阅者列表
    ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor> handlers = a.get(event.a());
    if (handlers == null) {
      return Collections.emptySet();
    }
    return handlers.entrySet();
  }

  public synchronized <T> void a(Class<T> type, Executor executor, com.google.firebase.a.b_2<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!a.containsKey(type)) {
      a.put(type, new ConcurrentHashMap<>());
    }
    // Re-subscribing the same handler for a type replaces its executor, so it still runs once per
    // event.
    a.get(type).put((com.google.firebase.a.b_2<Object>) handler, executor);
  }

  @Override
  public <T> void a(Class<T> type, com.google.firebase.a.b_2<? super T> handler) {
    a(type, c, handler);
  }
  /*
   * 分发在此之前排队的所有事件；此后发布的事件将直接分发。
   */
    final void a(){
      Queue<com.google.firebase.a.a_2<?>> events=null;
      synchronized (this) {
        if (b != null) {
          events = b;
          // With b null, later publishes skip the queue; a second call finds null and does
          // nothing.
          b = null;
        }
      }
      if(events!=null){
        for (com.google.firebase.a.a_2<?> event:events){
          a(event);
        }
      }
    }
}
