// Stand-in for a Firebase interface: publishes an event.
package com.google.firebase.events;

public interface Publisher {

    void publish(Event<?> event);
}
