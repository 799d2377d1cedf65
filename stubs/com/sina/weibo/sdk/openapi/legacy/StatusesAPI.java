// Stand-in for the Sina Weibo SDK: posts a status with a picture URL at the stand-in open platform.
package com.sina.weibo.sdk.openapi.legacy;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.WeiboServer;

import org.json.JSONObject;

public class StatusesAPI {
    private final Oauth2AccessToken token;

    public StatusesAPI(Oauth2AccessToken token) {
        this.token = token;
    }

    /**
     * picId, lat and lon are ignored; the SDK sends them with the post.
     */
    public void uploadUrlText(String status, String imageUrl, String picId, String lat, String lon, RequestListener listener) {
        WeiboServer.answer("statuses/upload_url_text " + status + " " + imageUrl, token,
                "{\"text\":" + JSONObject.quote(status) + ",\"original_pic\":" + JSONObject.quote(imageUrl) + "}", listener);
    }
}
