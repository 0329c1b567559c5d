/*
 * An LRU cache holding at most ten entries, each counted as one.
 */
package com.google.android.gms.internal.base;

import android.support.v4.util.LruCache;

public final class zak extends LruCache {
    public zak() {
        super(10);
    }
}
