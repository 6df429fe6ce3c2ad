/*
 * Callback interface that receives the previous and the new AccountInfo when the user changes.
 */
package com.zenratra.auth.api2;

import com.zenratra.auth.model.AccountInfo;

public interface OnUserChangedListener {

    void onUserChanged(AccountInfo oldInfo,AccountInfo newInfo);
}
