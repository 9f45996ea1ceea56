package com.fenrino.adas;

/**
 * One detected vehicle: box at (x, y) of the given width and height; e is its value, f its flag
 * and collisionWarning is set when a forward collision warning applies.
 */
public class ADASVehicle {
    /**
     * Public fields with no checks; they start at Java's 0, 0.0 and false.
     */
    public int x, y, width, height;
    public double e;
    public boolean f, collisionWarning;
}
