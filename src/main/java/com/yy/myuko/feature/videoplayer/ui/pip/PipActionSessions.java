/*
 * Hands out positive session ids from a shared counter and packs an id with a slot from 0 to 7
 * into one int request code. It also records which single session, if any, is the owner, with 0
 * meaning none. A caller takes an id from newSessionId, derives codes with requestCode and may
 * claim ownership. mayWriteHostParams then gates writes until the owner releases.
 */
package com.yy.myuko.feature.videoplayer.ui.pip;

import androidx.compose.runtime.internal.StabilityInferred;

import java.util.concurrent.atomic.AtomicInteger;

@StabilityInferred(parameters = 0)
public final class PipActionSessions {

    public static final PipActionSessions INSTANCE = new PipActionSessions();

    private PipActionSessions() {
    }

    /**
     * Holds the last id handed out. It is reset to 0 once it leaves the valid range, so numbering
     * restarts at 1.
     */
    private static final AtomicInteger nextId = new AtomicInteger(0);

    public final int newSessionId() {
        while (true) {
            final int previous = PipActionSessions.nextId.incrementAndGet();
            // The upper bound keeps requestCode within int range: 268435454 * 8 + 7 = 2147483639.
            // Values made non-positive by wraparound are rejected too.
            if (previous > 0 && previous <= 268435454) {
                return previous;
            }
            // Resets only if no other thread has moved the counter since. Either way the loop
            // tries again.
            PipActionSessions.nextId.compareAndSet(previous, 0);
        }
    }

    public final int requestCode(final int sessionId, final int kindOrdinal) {
        if (0 > kindOrdinal || kindOrdinal >= 8) {
            final CharSequence message = "slot " + kindOrdinal + " out of range";
            throw new IllegalArgumentException(message.toString());
        }
        // Each session gets eight consecutive codes. For example, session 3 with slot 2 gives 26,
        // and session 3 covers 24 to 31.
        return sessionId * 8 + kindOrdinal;
    }

    private static final AtomicInteger owner = new AtomicInteger(0);

    public final boolean isOwner(final int sessionId) {
        return sessionId != 0 && PipActionSessions.owner.get() == sessionId;
    }

    public final void claim(final int sessionId) {
        // Replaces any current owner without checking.
        PipActionSessions.owner.set(sessionId);
    }

    public final void releaseIfOwner(final int sessionId) {
        // Clears only while sessionId still owns, so a later claim by another session stays in
        // place.
        PipActionSessions.owner.compareAndSet(sessionId, 0);
    }

    public final int getOwnerId() {
        return PipActionSessions.owner.get();
    }

    public final boolean mayWriteHostParams(final int sessionId, final boolean unpinnedAllowed) {
        // With an owner, only that session may write. With none, any nonzero session may write if
        // unpinnedAllowed is true.
        final int ownerId = PipActionSessions.owner.get();
        if (ownerId != 0) {
            return ownerId == sessionId;
        }
        return sessionId != 0 && unpinnedAllowed;
    }
}
