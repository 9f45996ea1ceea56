package com.fenrino.adas;

/**
 * One detected vehicle: box at (a, b) of size c by d; e is its value, f its flag and g is set
 * when a forward collision warning applies.
 */
public class ADASVehicle {
    public int a, b, c, d;
    public double e;
    public boolean f, g;
}
