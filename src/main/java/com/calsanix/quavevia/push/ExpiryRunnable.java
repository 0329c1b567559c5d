/*
 * Removes one pending request from its store when run; PendingRequestStore.addRequest posts it on
 * the main looper two minutes after adding that request.
 */
package com.calsanix.quavevia.push;

class ExpiryRunnable implements Runnable {

    private final PendingRequest message;
    private final PendingRequestStore store;

    ExpiryRunnable(final PendingRequestStore store, final PendingRequest message) {
        this.store = store;
        this.message = message;
    }

    @Override
    public void run() {
        this.store.removeRequest(this.message);
    }
}
