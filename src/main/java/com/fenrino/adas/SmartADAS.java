/*
 * Empty abstract base class, extended by LicenseInterface.
 */
package com.fenrino.adas;

abstract public class SmartADAS {}
