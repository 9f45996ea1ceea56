/*
 * Base class for warning behaviours that holds the app context, a timeout of 5000 ms and a check
 * for a Chinese locale.
 */
package com.fenrino.adas.WarningBehavior;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;

import java.util.Locale;

public abstract class WarningBehavior {
    public final Context context;
    public double timeoutMs = 5000;

    public WarningBehavior(Context _context) {
        context = _context;
        new Paint();
    }

    /**
     * Reads the configuration on each call, so a language change takes effect without rebuilding;
     * zh counts for any country.
     */
    public final boolean isChinese() {
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = configuration.locale;
        String language = locale.getLanguage();
        return language.endsWith("zh");
    }
}
