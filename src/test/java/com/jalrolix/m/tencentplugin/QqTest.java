/*
 * Drives the tecentLoginandShare plugin through Page, as the page's QQ buttons would. Login saves
 * openID, access_token and an absolute expiry in milliseconds to the "initlogin" preferences.
 * getUserInfo and the QQ Weibo share fall back to that saved login when the SDK session has ended,
 * until the expiry passes. QQ and Qzone shares are checked through the parameters logged under
 * "Tencent", and QQ Weibo posts through the lines logged under "Weibo". Tests that wait on toasts
 * or dialogs call from the bridge thread and then pump the looper.
 */
package com.jalrolix.m.tencentplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.jalrolix.m.Page;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QqTest {
    /**
     * The Cordova service name, used both for exec and for looking up the plugin instance.
     */
    private static final String QQ = "tecentLoginandShare";
    private static final String LINK = "http://m.shop.example/item/1";
    private Page page;

    @Before
    public void start() throws Exception {
        page = new Page();
        // The stand-in's session outlives a test: start logged out.
        page.exec(QQ, "logout");
    }

    private SharedPreferences saved() {
        return page.activity.getSharedPreferences("initlogin", Context.MODE_PRIVATE);
    }

    /**
     * Login answers during exec, so its JSON is the first result; removing it leaves results empty
     * for the next check.
     */
    private JSONObject login() throws Exception {
        page.exec(QQ, "login");
        return new JSONObject(page.results.remove(0).getMessage());
    }

    private JSONObject userInfo() throws Exception {
        page.exec(QQ, "getUserInfo");
        return new JSONObject(page.results.remove(0).getMessage());
    }

    /**
     * A new Tencent instance for the same app ID ends the SDK session but leaves the "initlogin"
     * preferences untouched. That lets tests reach the saved-login fallback.
     */
    private void endSdkSession() {
        Tencent.createInstance(tecentLoginandShare.mAppID, page.activity).logout(page.activity);
    }

    @Test
    public void loginSendsTheLoginJsonAndSavesItWithAbsoluteExpiry() throws Exception {
        // The expiry is saved as now + expires_in × 1000. Taking the time before and after login
        // bounds it: expires must lie between before + 7776000000 and the later time + 7776000000.
        long before = System.currentTimeMillis();
        JSONObject login = login();
        assertTrue(ShadowToast.showedToast("登录成功"));
        assertEquals(7776000, login.getLong("expires_in"));
        assertEquals(login.getString("openid"), saved().getString("openID", null));
        assertEquals(login.getString("access_token"), saved().getString("access_token", null));
        long expires = saved().getLong("expires_in", 0);
        assertTrue(expires >= before + 7776000000L && expires <= System.currentTimeMillis() + 7776000000L);
    }

    @Test
    public void logoutEndsTheSessionAndEmptiesTheSavedLogin() throws Exception {
        login();
        assertTrue(page.exec(QQ, "logout"));
        // Logout removes every saved key and sends no result; the test also sees execute return
        // true.
        assertTrue(saved().getAll().isEmpty());
        assertFalse(Tencent.createInstance(tecentLoginandShare.mAppID, page.activity).isSessionValid());
        assertTrue(page.results.isEmpty());
    }

    @Test
    public void getUserInfoAnswersForTheSession() throws Exception {
        String openid = login().getString("openid");
        JSONObject info = userInfo();
        assertEquals(0, info.getInt("ret"));
        assertEquals(openid, info.getString("openid"));
    }

    @Test
    public void getUserInfoWithoutSessionUsesTheSavedLoginUntilItExpires() throws Exception {
        String openid = login().getString("openid");
        endSdkSession();
        // With the session ended, the saved openid still answers getUserInfo while the saved
        // expiry lies ahead.
        assertEquals(openid, userInfo().getString("openid"));

        endSdkSession();
        // An expiry one second in the past makes the saved login count as expired. getUserInfo
        // then sends a nonzero ret with no openid and shows the login-prompt toast.
        saved().edit().putLong("expires_in", System.currentTimeMillis() - 1000).commit();
        JSONObject info = userInfo();
        assertTrue(info.getInt("ret") != 0);
        assertFalse(info.has("openid"));
        assertTrue(ShadowToast.showedToast("请先登录再分享到微博哦 :)"));
    }

    @Test
    public void shareToQQSendsTheBundleAndToastsOnCompletion() throws Exception {
        assertTrue(page.exec(QQ, "shareToQQ", LINK, "Title", "Desc", "file:///a.png"));
        String shared = Page.log("Tencent");
        // Each share parameter appears in the logged bundle as key=value.
        for (String param : new String[] {"title=Title", "targetUrl=" + LINK, "summary=Desc", "appName=示例商城",
                "imageUrl=file:///a.png", "req_type=1", "cflag=0"}) {
            assertTrue(shared, shared.contains(param));
        }
        assertTrue(ShadowToast.showedToast("分享成功 :)"));
    }

    @Test
    public void shareToQzoneSendsTheImageAsAListAndNoAppName() throws Exception {
        assertTrue(page.exec(QQ, "shareToQzone", LINK, "Title", "Desc", "file:///a.png"));
        String shared = Page.log("Tencent");
        // Qzone takes its image as a list, which is logged in brackets, and its bundle carries no
        // appName.
        assertTrue(shared, shared.contains("shareToQzone") && shared.contains("imageUrl=[file:///a.png]")
                && shared.contains("summary=Desc") && shared.contains("targetUrl=" + LINK));
        assertFalse(shared.contains("appName"));
    }

    @Test
    public void emptyDescriptionAndImageTakeTheDefaults() throws Exception {
        page.exec(QQ, "shareToQQ", LINK, "Title", "", "");
        page.exec(QQ, "shareToQzone", LINK, "Title", "", "");
        String shared = Page.log("Tencent");
        // An empty description becomes the app name as summary, and an empty image becomes the
        // default picture, in plain form for QQ and as a list for Qzone.
        assertTrue(shared, shared.contains("summary=示例商城")
                && shared.contains("imageUrl=http://m.shop.example/images/no-pic.png")
                && shared.contains("imageUrl=[http://m.shop.example/images/no-pic.png]"));
    }

    @Test
    public void shareToQQWeiboWritesCachePngAndSendsTitleAndLink() throws Exception {
        // Started before it could write storage, the app keeps its image cache elsewhere and has no
        // cache folder there (start()'s folder is removed); the right comes later.
        page = new Page(false);
        File cache = new File(Environment.getExternalStorageDirectory(), "com.jalrolix.m/cache/cache.png");
        // delete returns true only for a folder that exists and is empty, so this also checks that
        // the earlier start made the folder and left nothing in it.
        assertTrue(cache.getParentFile().delete());
        // The permission arrives after start-up, so the share itself can create the folder and
        // write cache.png.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login();
        assertTrue(page.execOnBridge(QQ, "shareToQQWeibo", "Title", Page.image(), LINK));
        // Login already showed one toast, so more than one means the share's own result toast has
        // arrived.
        assertTrue(Page.waitFor(() -> ShadowToast.shownToastCount() > 1));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("腾讯微博", shadowOf(dialog).getTitle());
        assertEquals("分享中...", shadowOf(dialog).getMessage());
        assertFalse(dialog.isShowing());
        assertTrue(cache.length() > 0);
        // The post is logged as the title and link joined by "||", followed by the cache.png it
        // was sent with.
        assertTrue(Page.log("Weibo").contains("sendPicText Title||" + LINK + " with " + cache));
        assertTrue(ShadowToast.showedToast("微博分享成功"));
    }

    @Test
    public void shareToQQWeiboDismissesTheDialogWhenTheImageOrTheSendFails() throws Exception {
        login();
        // An image that fails to load dismisses the dialog without sending anything, which leaves
        // the Weibo log empty.
        page.exec(QQ, "shareToQQWeibo", "Title", "file:///no/such.png", LINK);
        assertTrue(Page.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("", Page.log("Weibo"));

        page.exec(QQ, "shareToQQWeibo", "Title", Page.image(), LINK);
        // exec on the test thread leaves the image load pending. The session ends before the send,
        // so the send fails and the failure toast shows.
        endSdkSession();
        assertTrue(Page.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(ShadowToast.showedToast("微博分享失败"));
    }

    @Test
    public void shareToQQWeiboWithoutSessionUsesTheSavedLoginElseAsksToLogIn() throws Exception {
        login();
        endSdkSession();
        // After the session ends, the saved login still lets the post go through.
        page.execOnBridge(QQ, "shareToQQWeibo", "Title", Page.image(), LINK);
        assertTrue(Page.waitFor(() -> ShadowToast.showedToast("微博分享成功")));

        page.exec(QQ, "logout");
        assertTrue(page.execOnBridge(QQ, "shareToQQWeibo", "Title", Page.image(), LINK));
        assertTrue(Page.waitFor(() -> ShadowToast.showedToast("请先登录再分享到微博哦 :)")));
        // Only the first share logged a post; the one after logout stopped at the login prompt.
        assertEquals(1, Page.log("Weibo").split("\n").length);
    }

    @Test
    public void failedOrCancelledLoginAndFailedUserInfoSendAnError() throws Exception {
        tecentLoginandShare plugin = (tecentLoginandShare) page.plugin(QQ);
        // Any call sets the callback that the listeners answer.
        page.exec(QQ, "nosuch");
        // loginListener and userinfoIUiListener are fields the test calls directly to play out SDK
        // failures.
        plugin.loginListener.onError(new UiError(110405, "denied"));
        plugin.loginListener.onCancel();
        plugin.userinfoIUiListener.onError(new UiError(-1, "network"));
        // One ERROR result per callback: a login error, a login cancel and a user-info error.
        assertEquals(3, page.results.size());
        for (PluginResult result : page.results) {
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        }
    }

    @Test
    public void otherActionsAreNotHandled() throws Exception {
        assertFalse(page.exec(QQ, "nosuch"));
    }
}
