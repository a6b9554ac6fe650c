package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.q;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Events published before a() is first called are queued; after that each event is dispatched
 * directly to every listener stored under the key event.a().
 */
class l implements com.google.firebase.a.c, com.google.firebase.a.d {
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b<Object>, Executor>> a;
  // Events published before a() runs are held here; null once drained.
  @GuardedBy("this")
  private Queue<com.google.firebase.a.a<?>> b;
  private final Executor c;

  l(Executor executor) {
    this.a = new HashMap();
    this.b = new ArrayDeque();
    this.c = executor;
  }

  public void a(com.google.firebase.a.a<?> event) {
    q.a(event);
    synchronized (this) {
      if (this.b != null) {
        this.b.add(event);
        return;
      }
    }

    // Dispatch runs outside the lock. b() returns the live entry set of a ConcurrentHashMap, so
    // registrations made during this loop never throw here.
    for (Map.Entry<com.google.firebase.a.b<Object>, Executor> entry : this.b(event)) {
      ((Executor) entry.getValue()).execute(() -> ((com.google.firebase.a.b) entry.getKey()).a(event));
    }

  }

  private synchronized Set<Map.Entry<com.google.firebase.a.b<Object>, Executor>> b(com.google.firebase.a.a<?> event) {
    Map listeners = (Map) this.a.get(event.a());
    return (Set) (listeners == null ? Collections.emptySet() : listeners.entrySet());
  }

  @Override
  public synchronized <T> void a(Class<T> type, Executor executor,
                                 com.google.firebase.a.b<? super T> listener) {
    q.a(type);
    q.a(listener);
    q.a(executor);
    // Registering the same listener again for a type replaces its executor rather than adding a
    // second entry.
    if (!this.a.containsKey(type)) {
      this.a.put(type, new ConcurrentHashMap());
    }

    ((ConcurrentHashMap) this.a.get(type)).put(listener, executor);
  }

  @Override
  public <T> void a(Class<T> type, com.google.firebase.a.b<? super T> listener) {
    // Falls back to the executor given at construction.
    this.a(type, this.c, listener);
  }

  final void a() {
    Queue pending = null;
    synchronized (this) {
      // Only the first call drains the queue; later calls find null and do nothing. Because b is
      // already null, the replayed events are dispatched instead of being queued again.
      if (this.b != null) {
        pending = this.b;
        this.b = null;
      }
    }

    if (pending != null) {
        for (Object event : (Queue<com.google.firebase.a.a>) pending) {
            this.a((com.google.firebase.a.a) event);
        }
    }

  }
}
