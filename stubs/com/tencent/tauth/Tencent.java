// Stand-in for the QQ SDK (com.tencent.tauth.Tencent): the login screen and the QQ / Qzone share
// screens are replaced by answers made from the call's input; one instance is kept per app id.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.connect.auth.QQToken;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static final String TAG = "Tencent";
    private static final long EXPIRES_IN = 7776000;
    private static final Map<String, Tencent> INSTANCES = new HashMap<String, Tencent>();
    private final String appId;
    private final QQToken token = new QQToken();

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        Tencent tencent = INSTANCES.get(appId);
        if (tencent == null) {
            tencent = new Tencent(appId);
            INSTANCES.put(appId, tencent);
        }
        return tencent;
    }

    /**
     * The activity goes unused here; the SDK starts its login screen from it.
     */
    public void login(Activity activity, String scope, IUiListener listener) {
        String openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        token.setOpenId(openId);
        token.setAccessToken(accessToken, EXPIRES_IN);
        Log.d(TAG, "login app " + appId + " scope " + scope + ": openid " + openId);
        try {
            listener.onComplete(new JSONObject().put("ret", 0).put("openid", openId)
                    .put("access_token", accessToken).put("expires_in", EXPIRES_IN));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage()));
        }
    }

    public void logout(Context context) {
        Log.d(TAG, "logout app " + appId);
        token.setOpenId(null);
        token.setAccessToken(null, 0);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String secondsLeft) {
        token.setAccessToken(accessToken, Long.parseLong(secondsLeft));
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("shareToQQ", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("shareToQzone", params, listener);
    }

    /**
     * Only title and targetUrl are checked and onCancel is never called, while the SDK also
     * reports a user leaving its share screen.
     */
    private void share(String action, Bundle params, IUiListener listener) {
        Log.d(TAG, action + " " + params);
        if (params.getString("title", "").isEmpty() || params.getString("targetUrl", "").isEmpty()) {
            listener.onError(new UiError(-6, action + " needs title and targetUrl"));
            return;
        }
        try {
            listener.onComplete(new JSONObject().put("ret", 0));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage()));
        }
    }
}
