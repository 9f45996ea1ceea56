/*
 * Declares an empty listener interface with no methods to implement.
 */
package com.fenrino.adas;

public interface CalibListener {

}
