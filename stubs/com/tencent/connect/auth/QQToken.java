// Stand-in for the QQ SDK (com.tencent.connect.auth): a QQ session's openid and access token.
package com.tencent.connect.auth;

public class QQToken {
    private String openId;
    private String accessToken;
    private long expiresAt;

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isSessionValid() {
        return accessToken != null && openId != null && System.currentTimeMillis() < expiresAt;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * Takes a long of seconds, where the QQ SDK takes a string.
     */
    public void setAccessToken(String accessToken, long secondsLeft) {
        this.accessToken = accessToken;
        this.expiresAt = System.currentTimeMillis() + secondsLeft * 1000;
    }
}
