/*
 * Callback through which a UserInfoHolder result is handed to its implementer.
 */
package org.talnotia.android.interfaces;

import org.talnotia.android.holder.UserInfoHolder;

public interface OnGetUserInfo {
	void showResult(UserInfoHolder userInfoHolder);
}
