/*
 * Returns the first, highest-priority locale of an Android LocaleList.
 */
package app.locale;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleUtils {
    public static Locale getLocale(LocaleList list) {
        return list.get(0);
    }
}
