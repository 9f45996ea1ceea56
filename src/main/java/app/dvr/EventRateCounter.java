package app.dvr;

/**
 * Frames-per-second counter for the live preview. Callers hold its monitor.
 */
public final class EventRateCounter {
    public int count;
    public long startTime = System.currentTimeMillis();
    public int rate;

    public void tick() {
        count++;
    }

    /**
     * Recomputes rate at most once a second. For example, 45 ticks over 1500 ms give a rate of 30.
     */
    public void update() {
        long now = System.currentTimeMillis();
        if (now - startTime >= 1000) {
            rate = (int) (count * 1000L / (now - startTime));
            count = 0;
            startTime = now;
        }
    }
}
