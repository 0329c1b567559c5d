/*
 * Reports a finished operation: onSuccess with no data, or onError with an integer code from a
 * task or the service.
 */
package com.calsanix.quavevia.binding;

public interface ResultCallback {
    void onSuccess();

    void onError(Integer errorCode);
}
