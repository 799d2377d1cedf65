/*
 * Checks MainActivity's start-up and its share-result handler under Robolectric, each test
 * starting the app through Page. The first test checks that the launch URL loaded, that the three
 * plugin services resolve to their classes, and that the image cache sits under external storage.
 * The second test sends two messages straight to handleMessage and checks which one produces a
 * toast.
 */
package com.jalrolix.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Message;

import com.jalrolix.m.tencentplugin.tecentLoginandShare;
import com.jalrolix.m.weiboplugin.weiboLoginandShare;
import com.jalrolix.m.weixinplugin.WeixinShare;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startLoadsLaunchUrlCreatesThePluginsAndStartsImageLoader() {
        Page page = new Page();
        assertEquals("http://m.shop.example/", page.webView().getUrl());
        assertTrue(page.plugin("tecentLoginandShare") instanceof tecentLoginandShare);
        assertTrue(page.plugin("weiboLoginandShare") instanceof weiboLoginandShare);
        assertTrue(page.plugin("WeixinShare") instanceof WeixinShare);
        // Page mounts external storage and grants the write permission, so getOwnCacheDirectory
        // picks the external folder rather than the fallback.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "com.jalrolix.m/cache"),
                ImageLoader.getInstance().getDiskCache().getDirectory());
    }

    @Test
    public void shareResultMessagesAreToastedAndOthersLeftAlone() {
        Page page = new Page();
        // what 2 passes the share-callback check and arg1 3 selects the cancel text; arg2 is not
        // read.
        assertTrue(page.activity.handleMessage(Message.obtain(null, 2, 3, 9)));
        assertEquals("已取消分享", ShadowToast.getTextOfLatestToast());
        // With what 1 the message is declined before any toast, so the count stays at the one
        // toast from the line above.
        assertFalse(page.activity.handleMessage(Message.obtain(null, 1, 1, 9)));
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
