/*
 * Static helpers with no state: assertNull throws ClassCastException for any non-null argument,
 * and touchContext and touchObject call toString on a non-null argument and discard the result.
 */
package app.adas.core;

import android.content.Context;

public abstract class NullChecks {

    public static void assertNull(Object obj)
    {
        if (obj != null)
        {
            throw new ClassCastException();
        }
    }

    public static void touchContext(Context context) {
        if (context != null)
        {
            context.toString();
        }
    }
    public static void touchObject(Object obj) {
        if (obj != null)
        {
            obj.toString();
        }
    }
}
