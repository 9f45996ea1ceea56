/*
 * Application class that installs a crash log handler for uncaught exceptions on all threads. It
 * then creates a wrapper whose delegate receives the application's create and terminate calls.
 */
package com.calrodor.android.apps.xcdvr1;

import android.app.Application;

import com.cymevo.edog.TuzhiApplication;

import app.input.GestureWrapper;

import app.ui.CrashLogHandler;

public class XApplicationExt extends Application {

    public GestureWrapper edogWrapper;

    public final void onCreateBase() {
        super.onCreate();
        Thread.UncaughtExceptionHandler exceptionHandler = new CrashLogHandler();
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }

    @Override
    public final void onCreate() {
        // Runs the platform onCreate and the handler set-up before the delegate starts.
        this.onCreateBase();

        edogWrapper = new GestureWrapper(this.getApplicationContext());
        ((TuzhiApplication) edogWrapper.delegate).onCreate();
    }

    @Override
    public final void onTerminate() {
        ((TuzhiApplication) edogWrapper.delegate).onTerminate();
        super.onTerminate();
    }
}
