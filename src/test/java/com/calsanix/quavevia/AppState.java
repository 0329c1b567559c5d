package com.calsanix.quavevia;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Test helper. On a device one process runs one app; Robolectric makes a new app for each test in
 * the same JVM, so the app's process-wide singletons are cleared before each test.
 */
public final class AppState {
    private AppState() {
    }

    public static void reset() throws Exception {
        clear(android.arch.lifecycle.ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
        clear(com.calsanix.quavevia.binding.AccountManager.class, "instance");
        clear(com.calsanix.quavevia.push.PendingRequestStore.class, "instance");
        // As at the app's start, the accounts are loaded once for the new app.
        com.calsanix.quavevia.binding.AccountManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
    }

    /** Lets background tasks finish and their results reach the main looper. */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
