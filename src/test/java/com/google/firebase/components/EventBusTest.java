/*
 * Checks EventBus through a shared log: each fake executor records its name and then runs the task
 * inline, and each fake listener records which event type it got. The entry just before a
 * listener's line therefore shows which executor delivered it.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

/** The event queue: held until enablePublishingAndFlushPending() starts it, then handed to each listener's executor. */
public class EventBusTest {

    private final List<String> log = new ArrayList<>();

    private Executor executor(String name) {
        // Runs the task on the caller's thread, so every delivery has finished by the time publish
        // returns and the log can be checked straight away.
        return task -> {
            log.add(name);
            task.run();
        };
    }

    private <T> EventHandler<T> listener(String name) {
        return event -> log.add(name + " got " + event.getType().getSimpleName());
    }

    @Test
    public void eventsWaitForTheStartThenGoStraightToEachListenersExecutor() {
        EventBus events = new EventBus(executor("default"));
        EventHandler<String> first = this.<String>listener("first");
        events.subscribe(String.class, first);
        events.subscribe(String.class, executor("own"), this.<String>listener("second"));
        events.subscribe(Integer.class, this.<Integer>listener("numbers"));
        events.publish(new Event<>(String.class));
        // Nothing is logged yet because publishing is still disabled and the event waits in the
        // pending queue.
        assertEquals(0, log.size());

        events.enablePublishingAndFlushPending();
        // Four entries: an executor name plus a listener line for each of the two String
        // subscribers, while the Integer listener gets nothing. Only adjacent pairs are checked
        // because the handler map's iteration order is not fixed.
        assertEquals(4, log.size());
        assertEquals(List.of("default", "first got String"), log.subList(log.indexOf("default"), log.indexOf("default") + 2));
        assertEquals(List.of("own", "second got String"), log.subList(log.indexOf("own"), log.indexOf("own") + 2));
        events.enablePublishingAndFlushPending();
        // The second call finds the queue already drained, so nothing is replayed.
        assertEquals("replayed once", 4, log.size());

        log.clear();
        events.subscribe(String.class, executor("again"), first);
        events.publish(new Event<>(Integer.class));
        events.publish(new Event<>(String.class));
        // Six entries: two for the Integer event through the default executor, and two for each
        // String subscriber, because subscribing first again replaced its executor instead of
        // adding an entry.
        assertEquals(6, log.size());
        assertEquals(List.of("default", "numbers got Integer"), log.subList(0, 2));
        assertEquals("a listener registered again keeps only its new executor", 1,
                log.stream().filter("first got String"::equals).count());
        assertEquals("again", log.get(log.indexOf("first got String") - 1));
    }

    @Test
    public void nullEventsAndListenersAreRefused() {
        EventBus events = new EventBus(executor("default"));
        // Preconditions.checkNotNull throws NullPointerException for a null event or handler.
        assertThrows(NullPointerException.class, () -> events.publish(null));
        assertThrows(NullPointerException.class, () -> events.subscribe(String.class, null));
    }
}
