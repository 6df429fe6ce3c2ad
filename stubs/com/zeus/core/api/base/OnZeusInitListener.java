// Stand-in for the Zeus platform SDK's init listener; not the real SDK.
package com.zeus.core.api.base;

import com.zeus.user.api.entity.UserInfo;

/**
 * Events of the platform after init.
 */
public interface OnZeusInitListener {
    void onPrivacyPolicyAccept();

    void onSwitchUserAccount(UserInfo userInfo);
}
