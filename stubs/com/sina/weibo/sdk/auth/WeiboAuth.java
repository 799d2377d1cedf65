// Stand-in for the Sina Weibo SDK: the authorization page, replaced by a fresh uid and access token
// that the stand-in open APIs (WeiboServer) then accept.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.openapi.WeiboServer;

public class WeiboAuth {
    private final String appKey;

    /**
     * Redirect URL and scope go unused, unlike in the SDK.
     */
    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
    }

    public void anthorize(WeiboAuthListener listener) {
        Bundle values = WeiboServer.issue();
        Log.d("WeiboAuth", "authorized app " + appKey + ": uid " + values.getString("uid"));
        listener.onComplete(values);
    }
}
