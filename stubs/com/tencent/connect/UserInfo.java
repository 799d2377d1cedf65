// Stand-in for the QQ SDK (com.tencent.connect.UserInfo): answers the user-info request from the token.
package com.tencent.connect;

import android.content.Context;
import android.util.Log;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        String openId = token.getOpenId();
        Log.d("UserInfo", "getUserInfo openid " + openId);
        try {
            if (openId == null || openId.isEmpty() || token.getAccessToken() == null || token.getAccessToken().isEmpty()) {
                listener.onComplete(new JSONObject().put("ret", 100030).put("msg", "token has no openid or access token"));
            } else {
                // The nickname is made up from the openid here, unlike the QQ SDK, which fetches
                // the real profile from its server.
                listener.onComplete(new JSONObject().put("ret", 0).put("msg", "").put("openid", openId)
                        .put("nickname", "QQ" + openId.substring(0, 6)));
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage()));
        }
    }
}
