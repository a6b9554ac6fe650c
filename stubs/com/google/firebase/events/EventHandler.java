// Stand-in for a Firebase interface: an event handler.
package com.google.firebase.events;

public interface EventHandler<T> {

    void handle(Event<T> event);
}
