// Stand-in for the Zeus platform SDK's user record; not the real SDK.
package com.zeus.user.api.entity;

/**
 * A platform user account.
 */
public class UserInfo {
}
