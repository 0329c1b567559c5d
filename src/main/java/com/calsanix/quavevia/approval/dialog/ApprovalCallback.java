/*
 * Receives the user's decision on an approval request: approve or reject.
 */
package com.calsanix.quavevia.approval.dialog;

public interface ApprovalCallback {

    void onApprove();

    void onReject();
}
