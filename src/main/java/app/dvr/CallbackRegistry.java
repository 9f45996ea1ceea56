/*
 * Keeps one process-wide list of FrameListener objects and locks on the list itself. addListener
 * skips any listener equal to one already stored. snapshotListeners returns an array copy, so
 * callers can iterate without holding the lock.
 */
package app.dvr;

import java.util.ArrayList;

public final class CallbackRegistry {
    public static final ArrayList listeners = new ArrayList();
    public static CallbackRegistry instance;

    public static Object[] snapshotListeners() {
        Object lock = listeners;
        synchronized(lock) {
            Object[] snapshot;
            // Returns null instead of an empty array when nothing is registered, so callers must
            // check for null.
            if (listeners.size() > 0) {
                snapshot = listeners.toArray();
            } else {
                snapshot = null;
            }

            return snapshot;
        }
    }

    /**
     * The listener methods are static, so this instance is created only when this method is first
     * called.
     */
    public static CallbackRegistry getInstance() {
        if (instance == null) {
            instance = new CallbackRegistry();
        }

        return instance;
    }

    public static void addListener(FrameListener listener) {
        Object[] snapshot = snapshotListeners();
        if (snapshot != null) {
            for(int index = 0; index < snapshot.length; ++index) {
                Object existing = snapshot[index];
                // Duplicates are found with equals, not identity.
                if (((FrameListener)existing).equals(listener)) {
                    return;
                }
            }
        }

        ArrayList lock = listeners;
        synchronized(lock) {
            listeners.add(listener);
        }
    }
}
