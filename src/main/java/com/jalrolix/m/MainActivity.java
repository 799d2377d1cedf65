/*
 * Starts the Cordova app and shows the result of WeChat shares as a toast. onCreate first lets
 * CordovaActivity set launchUrl, then configures the global ImageLoader with an unlimited disk
 * cache, then loads the page. handleMessage is the Handler.Callback that turns share-callback
 * messages into a short toast and turns down every other message.
 */
package com.jalrolix.m;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.jalrolix.m.weixinplugin.WeixinShare;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import org.apache.cordova.CordovaActivity;

/**
 * The app's one activity: Cordova loads config.xml's content and plugins; the WeChat plugin's share
 * results come back here through UIHandler.
 */
public class MainActivity extends CordovaActivity implements Handler.Callback {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The QQ Weibo share writes its cache.png into this folder.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiskCache(StorageUtils.getOwnCacheDirectory(this, "com.jalrolix.m/cache")))
                .build());
        loadUrl(launchUrl);
    }

    /** arg1 is 1 for complete, 2 for error and 3 for cancel. */
    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves messages with any other code to the Handler's own handling.
        if (msg.what != WeixinShare.MSG_ACTION_CCALLBACK) {
            return false;
        }
        // Any arg1 other than 1 or 2 takes the cancel text; for example arg1 3 or 0 both give
        // "已取消分享".
        String text = msg.arg1 == 1 ? "分享成功" : msg.arg1 == 2 ? "分享失败" : "已取消分享";
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        return true;
    }
}
