// Stand-in for a Firebase interface that no registry serves: subscribes handlers to an event type.
package com.google.firebase.a;

import java.util.concurrent.Executor;

public interface c {

    <T> void a(Class<T> type, Executor executor, b<? super T> handler);

    <T> void a(Class<T> type, b<? super T> handler);
}
