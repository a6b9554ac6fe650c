package com.google.firebase.components;

import android.support.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Events published before enablePublishingAndFlushPending() is first called are queued; after that
 * each event is dispatched directly to every handler stored under the key event.getType().
 */
class EventBus implements Subscriber, Publisher {
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap;
  // Events published before enablePublishingAndFlushPending() runs are held here; null once drained.
  @GuardedBy("this")
  private Queue<Event<?>> pendingEvents;
  private final Executor defaultExecutor;

  EventBus(Executor executor) {
    this.handlerMap = new HashMap();
    this.pendingEvents = new ArrayDeque();
    this.defaultExecutor = executor;
  }

  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      if (this.pendingEvents != null) {
        this.pendingEvents.add(event);
        return;
      }
    }

    // Dispatch runs outside the lock. getHandlers() returns the live entry set of a
    // ConcurrentHashMap, so subscriptions made during this loop never throw here.
    for (Map.Entry<EventHandler<Object>, Executor> entry : this.getHandlers(event)) {
      entry.getValue().execute(() -> entry.getKey().handle((Event<Object>) event));
    }

  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers = this.handlerMap.get(event.getType());
    return handlers == null ? Collections.emptySet() : handlers.entrySet();
  }

  @Override
  public synchronized <T> void subscribe(Class<T> type, Executor executor,
                                         EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    // Subscribing the same handler again for a type replaces its executor rather than adding a
    // second entry.
    if (!this.handlerMap.containsKey(type)) {
      this.handlerMap.put(type, new ConcurrentHashMap());
    }

    this.handlerMap.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    // Falls back to the executor given at construction.
    this.subscribe(type, this.defaultExecutor, handler);
  }

  final void enablePublishingAndFlushPending() {
    Queue<Event<?>> pending = null;
    synchronized (this) {
      // Only the first call drains the queue; later calls find null and do nothing. Because
      // pendingEvents is already null, the replayed events are dispatched instead of being queued
      // again.
      if (this.pendingEvents != null) {
        pending = this.pendingEvents;
        this.pendingEvents = null;
      }
    }

    if (pending != null) {
        for (Event<?> event : pending) {
            this.publish(event);
        }
    }

  }
}
