/*
 * Mutable box so a posted runnable can reach the callback.
 */
package app.ui;

import app.input.GestureWrapper;

public final class CallbackHolder {
    public GestureWrapper callback;
}
