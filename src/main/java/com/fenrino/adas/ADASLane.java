package com.fenrino.adas;

/**
 * One detected lane line: from (x1, y1) to (x2, y2); departure is set on a lane departure; slope
 * and intercept describe the line.
 */
public class ADASLane {
    public int x1, y1, x2, y2;
    public boolean departure;
    /**
     * slope and intercept are stored as given; nothing here derives them from the endpoints.
     */
    public double slope, intercept;
}
