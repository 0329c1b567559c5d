/*
 * Callback contract that reports the account chosen for a given request id.
 */
package com.calsanix.quavevia.ui.main;

import com.quavevia.module.account.Account;

public abstract interface AccountListener {
    public abstract void onAccountSelected(String requestId, Account account);
}
