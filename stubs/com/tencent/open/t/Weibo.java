// Stand-in for the QQ SDK (com.tencent.open.t.Weibo): a Tencent Weibo post of text and a picture file.
package com.tencent.open.t;

import android.content.Context;
import android.util.Log;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Weibo {
    private final QQToken token;

    public Weibo(Context context, QQToken token) {
        this.token = token;
    }

    public void sendPicText(String text, String filePath, IUiListener listener) {
        File file = new File(filePath);
        if (!token.isSessionValid()) {
            listener.onError(new UiError(100014, "no valid token"));
        } else if (!file.canRead()) {
            listener.onError(new UiError(-4, "cannot read " + filePath));
        } else {
            // Only logs and reports success, unlike the QQ SDK, which uploads the post to Tencent
            // Weibo.
            Log.d("Weibo", "sendPicText " + text + " with " + filePath + " (" + file.length() + " bytes)");
            try {
                listener.onComplete(new JSONObject().put("ret", 0));
            } catch (JSONException e) {
                listener.onError(new UiError(-1, e.getMessage()));
            }
        }
    }
}
