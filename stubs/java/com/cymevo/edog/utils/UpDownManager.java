/*
 * Stand-in for the eDog SDK's database updater (not served by any registry). Plain: it makes the
 * map data folder and fetches nothing.
 */
package com.cymevo.edog.utils;

import android.content.Context;

import java.io.File;

public class UpDownManager {
    public File dataDir;

    public void AddUpinit(Context context, String dir) {
        dataDir = new File(dir);
        dataDir.mkdirs();
    }
}
