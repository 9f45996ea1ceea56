/*
 * Marker interface with no members, used only as a type.
 */
package app.adas.core;

public interface LicenseTarget {
}
