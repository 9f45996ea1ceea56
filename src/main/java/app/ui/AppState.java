/*
 * Global mutable state: an enabled flag, previous/current AppState, and target.
 */
package app.ui;

public final class AppState {
    public static boolean enabled;
    public static AppState previous;
    public static AppState current;
    public static Object target;
}
