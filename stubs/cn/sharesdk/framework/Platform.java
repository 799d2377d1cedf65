// Stand-in for ShareSDK: a share target; share() stands in for the target app's share screen.
package cn.sharesdk.framework;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class Platform {
    private static final int ACTION_SHARE = 9;
    public static final int SHARE_WEBPAGE = 4;
    private final String name;
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Calls the listener before share returns and never calls onCancel, whereas the real SDK
     * answers later, once the WeChat app returns.
     */
    public void share(ShareParams params) {
        Log.d(name, "share shareType " + params.shareType + " title " + params.title + " text " + params.text
                + " url " + params.url + " imageUrl " + params.imageUrl);
        if (params.shareType == SHARE_WEBPAGE && (TextUtils.isEmpty(params.url) || TextUtils.isEmpty(params.title))) {
            listener.onError(this, ACTION_SHARE, new IllegalArgumentException("a web page share needs url and title"));
        } else {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    public static class ShareParams {
        public int shareType;
        public String title;
        public String text;
        public String url;
        public String imageUrl;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
