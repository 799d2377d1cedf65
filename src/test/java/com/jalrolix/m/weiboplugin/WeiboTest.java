/*
 * Drives the weiboLoginandShare plugin through Page. Login saves uid, access_token and an absolute
 * expiry in milliseconds to the "weibo_userinfo" preferences. Logout, sharing and getUserInfo all
 * work from that saved token. Requests are checked through the lines logged under "WeiboServer"
 * and authorizations through "WeiboAuth". A token that is unexpired but refused by the server
 * stands for one revoked elsewhere, and lets tests reach the refusal paths. Private listeners are
 * reached through reflection or through the inner classes' public constructors.
 */
package com.jalrolix.m.weiboplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.jalrolix.m.Page;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class WeiboTest {
    private static final String WEIBO = "weiboLoginandShare";
    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    private SharedPreferences saved() {
        return page.activity.getSharedPreferences("weibo_userinfo", Context.MODE_PRIVATE);
    }

    /**
     * Login answers during exec; its JSON carries openid, access_token and expires_in as a string
     * of seconds.
     */
    private JSONObject login() throws Exception {
        page.exec(WEIBO, "login");
        return new JSONObject(page.results.remove(0).getMessage());
    }

    /** Saves an unexpired token that Weibo does not accept, as one revoked elsewhere. */
    private void saveRevokedToken() {
        // An expiry 60 s ahead keeps the token valid locally, so the plugin sends it and only the
        // server refuses it.
        saved().edit().putString("uid", "42").putString("access_token", "revoked")
                .putLong("expires_in", System.currentTimeMillis() + 60000).commit();
    }

    /**
     * True only when at least one dialog was shown and none is still showing; with no dialogs at
     * all it returns false.
     */
    private boolean allDialogsDismissed() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return false;
            }
        }
        return !ShadowDialog.getShownDialogs().isEmpty();
    }

    @Test
    public void loginSendsTheTokenAndSavesItWithAbsoluteExpiry() throws Exception {
        long before = System.currentTimeMillis();
        JSONObject login = login();
        assertEquals(login.getString("openid"), saved().getString("uid", null));
        assertEquals(login.getString("access_token"), saved().getString("access_token", null));
        // expires_in arrives in seconds as a string, for example "3600", which becomes 3600000 ms
        // for the window check below.
        long expiresIn = Long.parseLong(login.getString("expires_in")) * 1000;
        long expires = saved().getLong("expires_in", 0);
        assertTrue(expires >= before + expiresIn && expires <= System.currentTimeMillis() + expiresIn);
    }

    @Test
    public void logoutRevokesAndClearsTheSavedToken() throws Exception {
        String token = login().getString("access_token");
        assertTrue(page.exec(WEIBO, "logout"));
        assertEquals(PluginResult.Status.OK.ordinal(), page.results.get(0).getStatus());
        // A confirmed logout sends OK with the message "true" and clears every saved key.
        assertEquals("true", page.results.get(0).getMessage());
        assertTrue(saved().getAll().isEmpty());
        assertTrue(Page.log("WeiboServer").contains("logout with token " + token));
    }

    @Test
    public void logoutWithoutTokenFailedOrNotConfirmedClearsNothing() throws Exception {
        // With no saved token, logout sends no request and no result.
        page.exec(WEIBO, "logout");
        assertTrue(page.results.isEmpty());
        assertEquals("", Page.log("WeiboServer"));

        saveRevokedToken();
        // A server refusal sends ERROR, toasts the server's error text and keeps the saved token.
        page.exec(WEIBO, "logout");
        assertEquals(PluginResult.Status.ERROR.ordinal(), page.results.get(0).getStatus());
        assertEquals("true", page.results.remove(0).getMessage());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("invalid access token"));
        assertEquals("revoked", saved().getString("access_token", null));

        // LogOutRequestListener is an inner class, so its constructor takes the plugin instance
        // and is reached by reflection. A reply whose result is not "true" sends nothing and
        // clears nothing.
        RequestListener logoutListener = ReflectionHelpers.callConstructor(
                Class.forName(weiboLoginandShare.class.getName() + "$LogOutRequestListener").asSubclass(RequestListener.class),
                ClassParameter.from(weiboLoginandShare.class, page.plugin(WEIBO)));
        logoutListener.onComplete("{\"result\":\"false\"}");
        assertTrue(page.results.isEmpty());
        assertEquals("revoked", saved().getString("access_token", null));
    }

    @Test
    public void shareToWeiboUploadsTheStatusWithTheImageOrTheDefault() throws Exception {
        login();
        // From the bridge thread the upload finishes asynchronously, so the test waits for the
        // success toast before reading the dialog.
        assertTrue(page.execOnBridge(WEIBO, "shareToWeibo", "Hello", "file:///a.png"));
        assertTrue(Page.waitFor(() -> ShadowToast.showedToast("微博分享成功")));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("分享", shadowOf(dialog).getTitle());
        assertEquals("分享中...", shadowOf(dialog).getMessage());
        // An empty image argument makes the upload use the default picture.
        page.exec(WEIBO, "shareToWeibo", "Again", "");
        String uploads = Page.log("WeiboServer");
        // Each upload is logged as the endpoint, the status text, then the image URL.
        assertTrue(uploads, uploads.contains("statuses/upload_url_text Hello file:///a.png")
                && uploads.contains("statuses/upload_url_text Again http://m.shop.example/images/no-pic.png"));
        assertTrue(allDialogsDismissed());
    }

    @Test
    public void shareToWeiboWithoutTokenAuthorizesSavesAndRetriesOnce() throws Exception {
        // Without a token the share authorizes once, saves the new token and then retries the
        // upload with that token.
        page.exec(WEIBO, "shareToWeibo", "Hello", "file:///a.png");
        assertEquals(1, Page.log("WeiboAuth").split("\n").length);
        assertFalse(saved().getString("access_token", "").isEmpty());
        assertTrue(Page.log("WeiboServer").contains("statuses/upload_url_text Hello file:///a.png with token "
                + saved().getString("access_token", "")));
        assertTrue(ShadowToast.showedToast("微博分享成功"));
        assertTrue(allDialogsDismissed());
    }

    @Test
    public void shareToWeiboWithMissingArgumentsOrRefusedUploadDismissesTheDialog() throws Exception {
        // One argument where two are needed gives the invalid-parameter toast.
        page.exec(WEIBO, "shareToWeibo", "Hello");
        assertTrue(ShadowToast.showedToast("参数无效"));
        saveRevokedToken();
        page.exec(WEIBO, "shareToWeibo", "Hello", "file:///a.png");
        assertTrue(ShadowToast.showedToast("微博分享失败"));
        assertTrue(allDialogsDismissed());
    }

    @Test
    public void getUserInfoSendsUsersShowForTheSavedUidAsRawJson() throws Exception {
        String uid = login().getString("openid");
        assertTrue(page.exec(WEIBO, "getUserInfo"));
        // The raw server reply is sent as a string message rather than a JSON object, so the test
        // parses it to compare idstr with the login's openid.
        assertEquals(PluginResult.MESSAGE_TYPE_STRING, page.results.get(0).getMessageType());
        assertEquals(uid, new JSONObject(page.results.get(0).getStrMessage()).getString("idstr"));
    }

    @Test
    public void getUserInfoBeforeLoginSendsAnError() throws Exception {
        // Before login execute still returns true, but the only result is ERROR.
        assertTrue(page.exec(WEIBO, "getUserInfo"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), page.results.get(0).getStatus());
    }

    @Test
    public void failedOrCancelledLoginSendsAnError() throws Exception {
        weiboLoginandShare plugin = (weiboLoginandShare) page.plugin(WEIBO);
        // Any call sets the callback that the listeners answer.
        page.exec(WEIBO, "nosuch");
        // AuthListener is a public inner class, so each instance answers on the callback that the
        // last exec set.
        plugin.new AuthListener().onWeiboException(new WeiboException("denied"));
        plugin.new AuthListener().onCancel();
        assertEquals(2, page.results.size());
        for (PluginResult result : page.results) {
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        }
    }

    @Test
    public void activityResultReachesTheSsoHandlerSetOnThePlugin() {
        weiboLoginandShare plugin = (weiboLoginandShare) page.plugin(WEIBO);
        Intent data = new Intent().putExtra("uid", "7");
        // Called before any SsoHandler is set, onActivityResult has nothing to pass the result to
        // and must not throw.
        plugin.onActivityResult(32973, Activity.RESULT_OK, data);
        final List<Bundle> got = new ArrayList<Bundle>();
        SsoHandler sso = new SsoHandler(page.activity, new WeiboAuth(page.activity, "key", "url", "scope"));
        sso.authorize(new WeiboAuthListener() {
            public void onComplete(Bundle values) {
                got.add(values);
            }

            public void onCancel() {
            }

            public void onWeiboException(WeiboException e) {
            }
        });
        plugin.setSsoHandler(sso);
        // Once set, the same result reaches the SsoHandler, which hands the intent's extras to its
        // listener; uid "7" arrives in the Bundle.
        plugin.onActivityResult(32973, Activity.RESULT_OK, data);
        assertEquals("7", got.get(0).getString("uid"));
    }

    @Test
    public void otherActionsAreNotHandled() throws Exception {
        assertFalse(page.exec(WEIBO, "nosuch"));
    }
}
