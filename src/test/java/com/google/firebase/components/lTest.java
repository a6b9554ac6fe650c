package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.firebase.a.a;
import com.google.firebase.a.b;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

/** The event queue: held until a() starts it, then handed to each listener's executor. */
public class lTest {

    private final List<String> log = new ArrayList<>();

    private Executor executor(String name) {
        return task -> {
            log.add(name);
            task.run();
        };
    }

    private <T> b<T> listener(String name) {
        return event -> log.add(name + " got " + event.a().getSimpleName());
    }

    @Test
    public void eventsWaitForTheStartThenGoStraightToEachListenersExecutor() {
        l events = new l(executor("default"));
        b<String> first = this.<String>listener("first");
        events.a(String.class, first);
        events.a(String.class, executor("own"), this.<String>listener("second"));
        events.a(Integer.class, this.<Integer>listener("numbers"));
        events.a(new a<>(String.class));
        assertEquals(0, log.size());

        events.a();
        assertEquals(4, log.size());
        assertEquals(List.of("default", "first got String"), log.subList(log.indexOf("default"), log.indexOf("default") + 2));
        assertEquals(List.of("own", "second got String"), log.subList(log.indexOf("own"), log.indexOf("own") + 2));
        events.a();
        assertEquals("replayed once", 4, log.size());

        log.clear();
        events.a(String.class, executor("again"), first);
        events.a(new a<>(Integer.class));
        events.a(new a<>(String.class));
        assertEquals(6, log.size());
        assertEquals(List.of("default", "numbers got Integer"), log.subList(0, 2));
        assertEquals("a listener registered again keeps only its new executor", 1,
                log.stream().filter("first got String"::equals).count());
        assertEquals("again", log.get(log.indexOf("first got String") - 1));
    }

    @Test
    public void nullEventsAndListenersAreRefused() {
        l events = new l(executor("default"));
        assertThrows(NullPointerException.class, () -> events.a(null));
        assertThrows(NullPointerException.class, () -> events.a(String.class, null));
    }
}
