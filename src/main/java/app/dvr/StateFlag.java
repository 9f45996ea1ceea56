/*
 * A mutable boolean holder, false until set, shared by reference.
 */
package app.dvr;

public final class StateFlag {
   public boolean value = false;
}
