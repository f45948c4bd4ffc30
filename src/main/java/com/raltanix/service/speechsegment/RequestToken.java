/*
 * Tracks which request is current. issue hands out a new id, unique across instances through the
 * shared static counter, and that id only counts as current once activate is called with it.
 * Issuing again invalidates the previous id, and a stale id passed to activate returns false.
 */
package com.raltanix.service.speechsegment;

import java.util.concurrent.atomic.AtomicLong;

final class RequestToken {
    private static final AtomicLong counter = new AtomicLong();
    private long activeId;
    private boolean valid;

    synchronized boolean isCurrent(long id) {
        return valid && id == activeId;
    }

    synchronized long issue() {
        valid = false;
        activeId = counter.incrementAndGet();
        return activeId;
    }

    synchronized boolean activate(long id) {
        if (id != activeId) {
            return false;
        }
        valid = true;
        return true;
    }
}
