/*
 * Pairs an item list with a millisecond timestamp that starts at zero.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

public final class CacheSlot {
    public long timestamp;
    public List items;

    public CacheSlot(ArrayList list) {
        items = list;
        timestamp = 0;
    }
}
