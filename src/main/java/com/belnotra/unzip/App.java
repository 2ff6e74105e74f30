/*
 * Stores the application context in a static field once at startup, so static code can reach it
 * through getContext.
 */
package com.belnotra.unzip;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has none at hand, such as UnzipActivity's field
 * initialisers.
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        // Null until onCreate has run, since the field is only set there.
        return context;
    }
}
