package com.fenrino.adas;

/**
 * One detected lane line: from (a, b) to (c, d); e is set on a lane departure; f and g are the
 * slope and intercept.
 */
public class ADASLane {
    public int a, b, c, d;
    public boolean e;
    public double f, g;
}
