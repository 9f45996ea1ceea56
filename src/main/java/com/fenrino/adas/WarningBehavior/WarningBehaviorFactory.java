/*
 * Empty class that declares no fields or methods.
 */
package com.fenrino.adas.WarningBehavior;

public class WarningBehaviorFactory {

}
