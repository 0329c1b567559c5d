/*
 * Handles a successful push-token request. The token is written into the shared reference before
 * the semaphore is released, so a thread blocked on that semaphore sees the new value once it
 * wakes.
 */
package com.calsanix.quavevia.ui.add;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

class AddAccountByCodeTokenListener implements OnSuccessListener {
    final AtomicReference tokenRef;
    final Semaphore semaphore;

    @Override
    public void onSuccess(Object o) {
        String val = ((InstanceIdResult) o).getToken();
        tokenRef.set(val);
        semaphore.release();
    }

    AddAccountByCodeTokenListener(AddAccountByCodeActivity activity, AtomicReference tokenRef, Semaphore semaphore) {
        this.tokenRef = tokenRef;
        this.semaphore = semaphore;
    }
}
