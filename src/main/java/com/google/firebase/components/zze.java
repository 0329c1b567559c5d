package com.google.firebase.components;

import java.util.List;

interface zze {
    List zza(Object obj);
}
