/*
 * Marker interface with no members, used only as a type.
 */
package ui.sidemenu;

public interface MenuEventListener {
}
