// Stand-in for the Sina Weibo open platform: the users and access tokens it has issued, in memory.
package com.sina.weibo.sdk.openapi;

import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class WeiboServer {
    private static final String EXPIRES_IN = "2592000";
    private static final Random RANDOM = new Random();
    /** access token -> uid */
    private static final Map<String, String> TOKENS = new HashMap<String, String>();

    public static synchronized Bundle issue() {
        Bundle values = new Bundle();
        String uid = String.valueOf(1000000000L + RANDOM.nextInt(Integer.MAX_VALUE));
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, uid);
        values.putString("uid", uid);
        values.putString("access_token", token);
        values.putString("expires_in", EXPIRES_IN);
        return values;
    }

    /**
     * Logs the request and answers it with the response when the token was issued here and has not
     * expired, else with an error; returns whether it was answered.
     */
    public static synchronized boolean answer(String request, Oauth2AccessToken token, String response, RequestListener listener) {
        Log.d("WeiboServer", request + " with token " + token.getToken());
        if (!token.isSessionValid() || !TOKENS.containsKey(token.getToken())) {
            listener.onWeiboException(new WeiboException(request + ": invalid access token"));
            return false;
        }
        listener.onComplete(response);
        return true;
    }

    static synchronized void revoke(Oauth2AccessToken token) {
        TOKENS.remove(token.getToken());
    }

    static synchronized boolean knows(long uid) {
        return TOKENS.containsValue(String.valueOf(uid));
    }
}
