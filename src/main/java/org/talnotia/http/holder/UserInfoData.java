/*
 * Payload wrapper holding the user info returned in a response.
 */
package org.talnotia.http.holder;

import org.talnotia.android.holder.UserInfoHolder;

public class UserInfoData {
    private UserInfoHolder _userInfo;

    public UserInfoHolder getUserInfo() {
        return _userInfo;
    }
}
