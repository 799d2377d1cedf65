// Stand-in for the Sina Weibo SDK: revokes the access token at the stand-in open platform.
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;

public class LogoutAPI {
    private final Oauth2AccessToken token;

    public LogoutAPI(Oauth2AccessToken token) {
        this.token = token;
    }

    public void logout(RequestListener listener) {
        if (WeiboServer.answer("logout", token, "{\"result\":\"true\"}", listener)) {
            WeiboServer.revoke(token);
        }
    }
}
