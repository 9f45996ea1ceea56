/*
 * Declares an empty abstract class that has no members or behavior.
 */
package com.cymevo.edog;

public abstract class Placeholder {}
