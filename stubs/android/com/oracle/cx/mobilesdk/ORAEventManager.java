// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The thread-safe queue of events waiting to be sent, oldest first. It holds at most MAX_EVENTS;
 * past that the oldest event is dropped, so an unreachable end point cannot grow it without bound.
 */
final class ORAEventManager {
    static final int MAX_EVENTS = 1000;

    private final LinkedList<ORAEventMap> mEvents = new LinkedList<>();

    synchronized void add(ORAEventMap event) {
        if (mEvents.size() >= MAX_EVENTS) {
            mEvents.removeFirst();
        }
        mEvents.addLast(event);
    }

    /**
     * @return up to max of the oldest events, left in the queue
     */
    synchronized List<ORAEventMap> peek(int max) {
        return new ArrayList<>(mEvents.subList(0, Math.min(max, mEvents.size())));
    }

    /**
     * Removes exactly these events (by identity); events added meanwhile stay.
     */
    synchronized void remove(List<ORAEventMap> events) {
        mEvents.removeAll(events);
    }

    synchronized int size() {
        return mEvents.size();
    }
}
