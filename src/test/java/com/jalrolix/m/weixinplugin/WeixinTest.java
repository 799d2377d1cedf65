/*
 * Drives the WeixinShare plugin through Page. Each share runs from the bridge thread. The plugin
 * shows a progress dialog while the image loads through ImageLoader, then shares a web page. The
 * share is logged under "Wechat" for friends or "WechatMoments" for Moments. The share's outcome
 * comes back to MainActivity.handleMessage, which shows the toast the tests wait for.
 */
package com.jalrolix.m.weixinplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.jalrolix.m.Page;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeixinTest {
    private static final String WX = "WeixinShare";
    private static final String LINK = "http://m.shop.example/item/1";
    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    /** Shares from the bridge thread, then waits for the image load and the activity's toast. */
    private void share(String action, Object... args) throws Exception {
        // Counting first makes the wait end on this share's toast rather than one left over from
        // an earlier call.
        int toasts = ShadowToast.shownToastCount();
        assertTrue(page.execOnBridge(WX, action, args));
        assertTrue(Page.waitFor(() -> ShadowToast.shownToastCount() > toasts));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("分享", shadowOf(dialog).getTitle());
        assertEquals("图片获取中...", shadowOf(dialog).getMessage());
        // The dialog must be dismissed by the time the result toast shows.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void initializeCreatesAndRegistersTheWechatApi() {
        // Start-up logs creating and then registering the API, in that order, with the same app
        // ID.
        assertEquals("createWXAPI YOUR_WECHAT_APP_ID\nregisterApp YOUR_WECHAT_APP_ID\n", Page.log("WXAPI"));
    }

    @Test
    public void shareToFriendSharesAWebPageToWechatAndTheActivityToastsTheResult() throws Exception {
        String image = Page.image();
        share("shareToFriend", "Title", "Desc", image, LINK);
        assertEquals("share shareType 4 title Title text Desc url " + LINK + " imageUrl " + image + "\n", Page.log("Wechat"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyDescriptionAndImageTakeTheDefaults() throws Exception {
        String logo = "http://m.shop.example/images/logo.jpg";
        ImageLoader.getInstance().getDiskCache().save(logo, new FileInputStream(Page.image().substring(7)), null);
        share("shareToFriend", "Title", "", "", LINK);
        // An empty description takes the default text, and an empty image takes the logo URL.
        assertTrue(Page.log("Wechat").contains("text 年轻女性的时尚选择！ url " + LINK + " imageUrl " + logo));
    }

    @Test
    public void shareToTimeLineSharesToWechatMoments() throws Exception {
        share("shareToTimeLine", "Title", "Desc", Page.image(), LINK);
        // A Moments share logs under its own tag and nothing under the friends tag.
        assertTrue(Page.log("WechatMoments").contains("share shareType 4 title Title"));
        assertEquals("", Page.log("Wechat"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedShareAndFailedImageLoadAreToasted() throws Exception {
        // An empty link makes the share fail, so the activity shows its failure toast.
        share("shareToFriend", "Title", "Desc", Page.image(), "");
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
        // An image that cannot load gives the retry toast and shares nothing, so the Wechat log
        // keeps only the first share's line.
        share("shareToFriend", "Title", "Desc", "file:///no/such.png", LINK);
        assertEquals("拉取信息失败，请重试!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Page.log("Wechat").split("\n").length);
    }

    @Test
    public void emptyArgumentsAndOtherActionsAreRefused() throws Exception {
        // With no arguments execute returns false. The invalid-parameter toast is posted to the
        // main looper, so the test has to wait for it.
        assertFalse(page.execOnBridge(WX, "shareToFriend"));
        assertTrue(Page.waitFor(() -> ShadowToast.showedToast("参数无效")));
        assertFalse(page.exec(WX, "nosuch", "Title"));
    }

    @Test
    public void bmpToByteArrayGivesJpegAtQuality30AndRecyclesWhenAsked() {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The expected bytes come from compressing the same bitmap as JPEG at quality 30, so the
        // method's output must match byte for byte.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, jpeg);
        assertArrayEquals(jpeg.toByteArray(), WeixinShare.bmpToByteArray(bitmap, false));
        assertFalse(bitmap.isRecycled());
        WeixinShare.bmpToByteArray(bitmap, true);
        assertTrue(bitmap.isRecycled());
    }
}
