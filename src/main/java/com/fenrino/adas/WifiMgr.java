/*
 * Empty class that declares no fields or methods.
 */
package com.fenrino.adas;

public class WifiMgr {
}
