// Stand-in for a Firebase class: an event, keyed by its type.
package com.google.firebase.events;

public class Event<T> {

    private final Class<T> type;

    public Event(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }
}
