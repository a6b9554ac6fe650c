// Stand-in for a Firebase interface that no registry serves: publishes an event.
package com.google.firebase.a;

public interface d {

    void a(a<?> event);
}
