/*
 * Implements a Cordova plugin for Weibo login, logout, sharing and user-info lookups. execute
 * stores the callback context, builds a new WeiboAuth for the current activity and dispatches on
 * the action string. Results reach JavaScript later through AuthListener, userInfoListener and
 * LogOutRequestListener, all of which report to the shared static callback. AccessTokenKeeper
 * persists the token in SharedPreferences. Logout, share and getUserInfo read the token back from
 * there rather than trusting the accessToken field, and a confirmed logout clears it.
 */
package com.jalrolix.m.weiboplugin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.LogoutAPI;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.legacy.StatusesAPI;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class weiboLoginandShare extends CordovaPlugin {
    /**
     * Static, so it is shared by every instance. Each execute call replaces it, so a listener
     * always reports to the most recent call's callback context.
     */
    protected static CallbackContext callback;
    /**
     * The application context, set in initialize. Logout, getUserInfo and the logout listener use
     * it for toasts and token storage.
     */
    protected Context context;

    /**
     * Holds the token last read from or written to preferences. It becomes null once a logout is
     * confirmed.
     */
    protected Oauth2AccessToken accessToken;
    protected WeiboAuth mWeibo;
    protected ProgressDialog dialog;
    /**
     * Assigned only through setSsoHandler. onActivityResult forwards activity results to it only
     * when it is non-null.
     */
    protected SsoHandler ssoHandler;
    protected UsersAPI mUsersAPI;
    private String userinfo = "";
    private Boolean isGetUserinfo = false;

    // 微博登录回调
    public CallbackContext getCallback() {
        return this.callback;
    }

    public void setCallback(CallbackContext callback) {
        this.callback = callback;
    }

    public SsoHandler getSsoHandler() {
        return ssoHandler;
    }

    public void setSsoHandler(SsoHandler ssoHandler) {
        this.ssoHandler = ssoHandler;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        // The application context outlives the activity, so the toasts and preference access that
        // use it do not hold the activity.
        this.context = cordova.getActivity().getApplicationContext();
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        // This must come first so that listeners created later in this call report to this call's
        // callback context.
        this.setCallback(callbackContext);
        // Rebuilt on every call and bound to the current activity. The re-authorization inside
        // shareToWeibo also uses this field.
        this.mWeibo = new WeiboAuth(this.cordova.getActivity(), Contants.APP_KEY, Contants.REDIRECT_URL, Contants.SCOPE);
        // Every known action returns true at once, and its outcome arrives later through the
        // callback. Only an unknown action returns false.
        boolean returnResult = true;
        // 授权
        if (action.equals("login")) {
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Opens the SDK's web authorization. AuthListener turns the outcome into the
                    // plugin result.
                    mWeibo.anthorize(new AuthListener());
                }
            });

        } else if (action.equals("logout")) {
            isGetUserinfo = false;
            // The API is called only when the stored token is valid. Otherwise no result is ever
            // sent to this callback.
            accessToken = AccessTokenKeeper.readAccessToken(context);
            if (accessToken != null && accessToken.isSessionValid()) {
                LogoutAPI mLogoutAPI = new LogoutAPI(accessToken);
                mLogoutAPI.logout(new LogOutRequestListener());
            }
        } else if (action.equals("shareToWeibo")) {
            // The progress dialog and the toasts need the UI thread, which execute is not called on.
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    shareToWeibo(args);
                }
            });
        } else if (action.equals("getUserInfo")) {
            // 获取用户信息接口
            accessToken = AccessTokenKeeper.readAccessToken(context);
            // readAccessToken always builds a token object, so getUid here sees at worst the empty
            // stored uid.
            Log.d("getUserInfo userinfoaccessToken", accessToken.getUid());
            mUsersAPI = new UsersAPI(accessToken);
            // Before any login the saved uid is empty: 0 names no user, so users/show answers with an error.
            Long uid = TextUtils.isEmpty(accessToken.getUid()) ? 0L : Long.parseLong(accessToken.getUid());
            // userInfoListener returns the raw JSON response string as the OK result.
            mUsersAPI.show(uid, userInfoListener);
        } else {
            returnResult = false;
        }
        return returnResult;
    }

    /**
     * Expects args[0] to be the status title and args[1] an image URL. With a valid stored token
     * it posts at once. Otherwise it authorizes, saves the new token and calls itself again with
     * the same args. Only toasts report the outcome; no plugin result is sent.
     */
    private void shareToWeibo(JSONArray args) {
        // Shown before the args are parsed. Both post listeners and the JSON error path dismiss
        // it.
        dialog = ProgressDialog.show(this.cordova.getActivity(), "分享", "分享中...");
        try {
            // A missing index throws JSONException, which the outer catch turns into an "invalid
            // parameters" toast.
            String title = args.getString(0);
            String imgUrl = args.getString(1);

            // An empty image URL is replaced by a fixed default picture, so the post always
            // carries an image URL.
            if (imgUrl.isEmpty()) {
                imgUrl = "http://m.shop.example/images/no-pic.png";
            }
            try {
                accessToken = AccessTokenKeeper.readAccessToken(this.cordova.getActivity().getApplicationContext());

                if (accessToken.isSessionValid()) {
                    StatusesAPI mStatusesAPI = new StatusesAPI(accessToken);
                    // The title becomes the status text and imgUrl the picture. The three empty
                    // strings are passed through as given.
                    mStatusesAPI.uploadUrlText(title, imgUrl, "", "", "", new RequestListener() {
                        @Override
                        public void onWeiboException(WeiboException e) {
                            Log.e("weibo", e.getMessage());
                            dialog.dismiss();
                            Toast.makeText(context, "微博分享失败", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onComplete(String response) {
                            dialog.dismiss();
                            Toast.makeText(context, "微博分享成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // Dismissed before authorization because the recursive call shows a fresh
                    // dialog.
                    dialog.dismiss();
                    // The anonymous listener below can capture only a final local, so the
                    // parameter is copied into one.
                    final JSONArray finalArgs = args;
                    // When reached from execute this already runs on the UI thread, where
                    // runOnUiThread runs the block immediately.
                    this.cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            mWeibo.anthorize(new WeiboAuthListener() {
                                @Override
                                public void onWeiboException(WeiboException e) {
                                    Toast.makeText(cordova.getActivity(), "微博分享失败", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onComplete(Bundle values) {
                                    accessToken = Oauth2AccessToken.parseAccessToken(values);
                                    // The token must be written before the recursive call, because
                                    // shareToWeibo reads it back from preferences, not from the
                                    // field.
                                    AccessTokenKeeper.writeAccessToken(cordova.getActivity().getApplicationContext(), accessToken);

                                    shareToWeibo(finalArgs);
                                }

                                @Override
                                public void onCancel() {
                                    Toast.makeText(cordova.getActivity(), "您取消了授权，取消分享", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception while reading the token or starting the upload is reported only as
                // a "please log in first" toast.
                Toast.makeText(this.cordova.getActivity(), "请先登录", Toast.LENGTH_SHORT).show();

            }
        } catch (JSONException e) {
            dialog.dismiss();
            Toast.makeText(context, "参数无效", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 微博获取 access token.
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onCancel() {
            // A cancelled login shows a toast and also sends an ERROR result, so the JavaScript
            // error callback fires.
            Toast.makeText(cordova.getActivity().getApplicationContext(),
                    "已取消登录 :(", Toast.LENGTH_SHORT).show();
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "已取消登录");
            callback.sendPluginResult(result);
        }

        @Override
        public void onComplete(Bundle values) {
            // The result object copies uid as "openid", plus expires_in and access_token, straight
            // from the authorization bundle.
            JSONObject rs = new JSONObject();
            try {
                rs.put("openid", values.getString("uid"));
                rs.put("expires_in", values.getString("expires_in"));
                rs.put("access_token", values.getString("access_token"));
                // 从 Bundle 中解析 Token
                accessToken = Oauth2AccessToken.parseAccessToken(values);
                System.out.println(accessToken.getUid());
                // 保存 Token 到 SharedPreferences
                AccessTokenKeeper.writeAccessToken(cordova.getActivity().getApplicationContext(), accessToken);
                // 页面回调
                PluginResult result = new PluginResult(PluginResult.Status.OK, rs);
                callback.sendPluginResult(result);

            } catch (JSONException e) {
                // A JSON failure is only printed, so no result is sent for this login.
                e.printStackTrace();
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Log.d("error", e.toString());
            // Sends the SDK error message as the ERROR payload.
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            callback.sendPluginResult(result);
        }

    }

    private RequestListener shareRequestListener = new RequestListener() {
        @Override
        public void onWeiboException(WeiboException e) {
            dialog.dismiss();
            Toast.makeText(context, "微博分享失败 :(", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onComplete(String response) {
            dialog.dismiss();
            Toast.makeText(context, "微博分享成功 :)", Toast.LENGTH_LONG).show();
        }

    };

    /**
     * Reports through getCallback, which reads the shared static callback, so the reply goes to
     * the latest execute call.
     */
    public RequestListener userInfoListener = new RequestListener() {

        @Override
        public void onComplete(String response) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, response);
            getCallback().sendPluginResult(result);
            isGetUserinfo = false;
        }

        @Override
        public void onWeiboException(WeiboException e) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            getCallback().sendPluginResult(result);
        }

    };

    /**
     * Treats logout as confirmed only when the response JSON has "result" equal to "true",
     * ignoring case. Any other response, empty body or JSON error sends nothing back.
     */
    private class LogOutRequestListener implements RequestListener {
        @Override
        public void onComplete(String response) {
            if (!TextUtils.isEmpty(response)) {
                try {

                    JSONObject obj = new JSONObject(response);
                    String value = obj.getString("result");
                    if ("true".equalsIgnoreCase(value)) {
                        // Clearing preferences makes later reads return an empty token, so share
                        // and getUserInfo no longer see a session.
                        AccessTokenKeeper.clear(context);
                        accessToken = null;
                        // 页面回调
                        PluginResult result = new PluginResult(PluginResult.Status.OK, true);
                        getCallback().sendPluginResult(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            // Shows the exception text in a toast and sends ERROR with the payload true.
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, true);
            getCallback().sendPluginResult(result);
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据载体
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        if (ssoHandler != null) {
            // Passes SSO activity results to the handler, which completes the authorization flow
            // when set.
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * 微博授权相关常量
     */
    public class Contants {
        // 应用的APP_KEY
        public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
        // 应用的回调页
        public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
        // 应用申请的高级权限
        public static final String SCOPE =
                "email,direct_messages_read,direct_messages_write,"
                        + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                        + "invitation_write";
    }

    /**
     * Stores uid, token and expiry under three keys in one preferences file. writeAccessToken and
     * readAccessToken round-trip the same fields, and clear wipes the whole file.
     */
    public static class AccessTokenKeeper {
        private static final String PREFERENCES_NAME = "weibo_userinfo";
        private static final String KEY_UID = "uid";
        private static final String KEY_ACCESS_TOKEN = "access_token";
        private static final String KEY_EXPIRES_IN = "expires_in";

        /**
         * 保存 Token 对象到 SharedPreferences。
         *
         * @param context 应用程序上下文环境
         * @param token   Token 对象
         */
        public static void writeAccessToken(Context context, Oauth2AccessToken token) {
            // A null context or token is ignored silently, leaving the stored values unchanged.
            if (null == context || null == token) {
                return;
            }
            SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_APPEND);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_UID, token.getUid());
            editor.putString(KEY_ACCESS_TOKEN, token.getToken());
            // Stores whatever getExpiresTime returns, and readAccessToken restores it through
            // setExpiresTime, so both sides use the same form.
            editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
            // commit writes synchronously, so a read immediately afterwards, as in the share
            // retry, sees the new token.
            editor.commit();
        }

        /**
         * 从 SharedPreferences 读取 Token 信息。
         *
         * @param context 应用程序上下文环境
         * @return 返回 Token 对象
         */
        public static Oauth2AccessToken readAccessToken(Context context) {
            // Never returns null. Keys that are missing come back as empty strings and a zero
            // expiry.
            Oauth2AccessToken token = new Oauth2AccessToken();
            SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_APPEND);
            token.setUid(pref.getString(KEY_UID, ""));
            token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
            token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
            return token;
        }

        /**
         * 清空 SharedPreferences 中 Token信息。
         *
         * @param context 应用程序上下文环境
         */
        public static void clear(Context context) {
            if (null == context) {
                return;
            }
            SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
                    Context.MODE_APPEND);
            SharedPreferences.Editor editor = pref.edit();
            // Removes every key in the file, not just the three token keys.
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Scans every installed package linearly and returns true on the first name that matches
     * packageName, ignoring case.
     */
    private boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();//获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        for (int i = 0; i < pinfo.size(); i++) {
            String pn = pinfo.get(i).packageName;
            if (pn.equalsIgnoreCase(packageName)) return true;
        }
        return false;
    }

}
