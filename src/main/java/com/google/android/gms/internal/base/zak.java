package com.google.android.gms.internal.base;

import a.b.g.f.h;

public final class zak extends h {
    public zak() {
        super(10);
    }
}
