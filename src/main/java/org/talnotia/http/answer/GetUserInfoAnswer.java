/*
 * Parses a user-info response into a BasicAnswerHolder of UserInfoData. On success it passes the
 * user info to the OnGetUserInfo listener. A nonzero status is shown as an error message, and so
 * is code 1 when the payload has no user info. It repeats BasicAnswer's status check instead of
 * calling super.
 */
package org.talnotia.http.answer;

import android.content.Context;

import com.prilevel.androidtools.tools.JsonBuilders;
import com.google.gson.reflect.TypeToken;

import org.talnotia.ErrorMessages;
import org.talnotia.android.holder.UserInfoHolder;
import org.talnotia.android.interfaces.OnGetUserInfo;
import org.talnotia.http.holder.BasicAnswerHolder;
import org.talnotia.http.holder.UserInfoData;

public class GetUserInfoAnswer extends BasicAnswer<UserInfoData> {
    private OnGetUserInfo _onGetUserInfo;

    public GetUserInfoAnswer(Context context, OnGetUserInfo onGetUserInfo) {
        super(context);
        _onGetUserInfo = onGetUserInfo;
    }

    @Override
    public BasicAnswerHolder<UserInfoData> parser(String body) {
        return JsonBuilders.getInstance().getAdapter().fromJson(body, new TypeToken<BasicAnswerHolder<UserInfoData>>(){}.getType());
    }

    @Override
    public void onSuccess(BasicAnswerHolder<UserInfoData> result) {
        if(!result.isSuccess()) {
            ErrorMessages.showErrorMessage(_context, result.getStatus());
        } else {
            // Without a listener, a successful response is ignored and its data is not read.
            if(null != _onGetUserInfo) {
                UserInfoHolder holder = result.getData().getUserInfo();

                if(null != holder) {
                    _onGetUserInfo.showResult(holder);
                } else {
                    ErrorMessages.showErrorMessage(_context, 1);
                }
            }
        }
    }
}
