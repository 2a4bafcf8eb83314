/*
 * Appends tracked events in call order to a list that getEvents exposes live, so callers read
 * index 0 as the first event.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class EventStore {
    static class Event {
        final String name;
        /**
         * Holds either an EventInfo or a boxed Double from TestStore.trackDouble.
         */
        final Object data;
        final Map<String, Object> attributes;

        Event(String name, Object data, Map<String, Object> attributes) {
            this.name = name;
            this.data = data;
            this.attributes = attributes;
        }
    }

    private final List<Event> events = new ArrayList<>();

    void add(String name, Object data, Map<String, Object> attributes) {
        events.add(new Event(name, data, attributes));
    }

    List<Event> getEvents() {
        return events;
    }
}
