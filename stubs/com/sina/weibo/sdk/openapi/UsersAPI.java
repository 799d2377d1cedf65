// Stand-in for the Sina Weibo SDK: users/show at the stand-in open platform.
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI {
    private final Oauth2AccessToken token;

    public UsersAPI(Oauth2AccessToken token) {
        this.token = token;
    }

    /**
     * Answers synchronously from memory, unlike the SDK, which sends an HTTP request.
     */
    public void show(long uid, RequestListener listener) {
        if (!WeiboServer.knows(uid)) {
            listener.onWeiboException(new WeiboException("users/show: no user " + uid));
            return;
        }
        WeiboServer.answer("users/show " + uid, token,
                "{\"id\":" + uid + ",\"idstr\":\"" + uid + "\",\"screen_name\":\"weibo" + uid + "\"}", listener);
    }
}
