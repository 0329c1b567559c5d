/*
 * Application subclass that installs multidex before the base context attaches, then on creation
 * installs a crash logger and builds the app's component set. onCreate saves the existing default
 * uncaught-exception handler before installing CrashHandler, which forwards every crash to that
 * saved handler. reinitComponents loads a new component set through ActivityObserver and
 * initializes it. If loading fails at startup, the failure is logged and the components made in
 * the constructor stay in use.
 */
package com.calsanix.quavevia;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.calsanix.quavevia.data.ActivityObserver;
import com.calsanix.quavevia.component.AppComponents;
import com.quavevia.module.exception.QuaveviaException;
import com.quavevia.module.log.Logger;

public class QuaveviaApplication extends Application {
    /**
     * Volatile so that getComponents, called on any thread, sees the object that reinitComponents
     * last swapped in.
     */
    private volatile AppComponents components;
    private static boolean debugEnabled;
    Thread.UncaughtExceptionHandler defaultHandler;

    public QuaveviaApplication () {
        components = new AppComponents();
    }

    public static void disableDebug() {
        debugEnabled = false;
    }

    public static void enableDebug() {
        debugEnabled = true;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }


    @Override
    protected void attachBaseContext(Context base) {
        MultiDex.install(this);
        super.attachBaseContext(base);
    }

    public AppComponents getComponents() {
        return components;
    }

    public synchronized void reinitComponents() throws QuaveviaException {
        // Published only once initialized, so a reader never sees a half-made object.
        AppComponents loaded = new ActivityObserver(this).load();
        loaded.init(this);
        this.components = loaded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be read before the next line replaces it; read afterwards, it would be the
        // CrashHandler itself, which would then forward to itself.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        try {
            reinitComponents();
        } catch (QuaveviaException e) {
            Logger.log(Logger.ERROR, QuaveviaApplication.class, "Unable to load components: " + e.getMessage());
        }
    }

}
