// Stand-in for a Firebase class that no registry serves: an event, keyed by its type.
package com.google.firebase.a;

public class a<T> {

    private final Class<T> type;

    public a(Class<T> type) {
        this.type = type;
    }

    public Class<T> a() {
        return type;
    }
}
