// Stand-in for a Firebase interface that no registry serves: an event handler.
package com.google.firebase.a;

public interface b<T> {

    void a(a<T> event);
}
