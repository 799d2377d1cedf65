/*
 * Implements a Cordova plugin that shares a web-page link to WeChat friends or Moments through
 * ShareSDK. execute hands off on the UI thread to sendToWx. sendToWx stores title, description,
 * image URL and link in fields, picks the platform and attaches a result listener. It then loads
 * the image with Universal Image Loader, and only after loading completes does a message to
 * loadingHanler build the share parameters from those fields and call share. The fields and plat
 * are shared instance state, so the handler sends whatever the latest sendToWx stored.
 */
package com.jalrolix.m.weixinplugin;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class WeixinShare extends CordovaPlugin {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final int MSG_TOAST = 1;
    /**
     * The what code on messages sent to the activity. arg1 is 1 for complete, 2 for error and 3
     * for cancel, and arg2 carries the platform action.
     */
    public static final int MSG_ACTION_CCALLBACK = 2;
    private static final int MSG_CANCEL_NOTIFY = 3;
    private String title;
    private String desc;
    private String imgUrl;
    private String linkUrl;
    private ProgressDialog loadingDialog;
    private Platform plat;
    private IWXAPI wxapi;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Creates the WeChat API object and registers the app ID once, when the plugin starts.
        wxapi = WXAPIFactory.createWXAPI(cordova.getActivity().getApplicationContext(), APP_ID); // 传入context和appId
        wxapi.registerApp(APP_ID); // 将应用注册到微信
    }

    @Override
    public boolean execute(String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Empty args or an unknown action return false, so Cordova reports the action as invalid;
        // the callback context is not used otherwise. execute is not called on the UI thread, which
        // the toast, the progress dialog and the image loader's callbacks need.
        boolean returnResult = false;

        // Empty args only show an "invalid parameters" toast, and the method returns false.
        if (args.length() == 0) {
            this.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(cordova.getActivity(), "参数无效", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            if (action.equals("shareToFriend")) {
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        sendToWx("friend", args);
                    }
                });
                returnResult = true;
            } else if (action.equals("shareToTimeLine")) {
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        sendToWx("timeline", args);
                    }
                });
                returnResult = true;
            }
        }
        return returnResult;
    }

    public void sendToWx(String where, JSONArray args) {

        try {
            // Expects title, description, image URL and link at indexes 0 to 3. With fewer than
            // four entries getString throws, and the catch below only prints the error.
            this.linkUrl = args.getString(3);
            this.title = args.getString(0);
            // An empty description falls back to a fixed tagline.
            if (!args.getString(1).isEmpty() && !args.getString(1).equals("")) {
                this.desc = args.getString(1);
            } else {
                this.desc = "年轻女性的时尚选择！";
            }
            // An empty image URL falls back to a fixed logo URL.
            if (!args.getString(2).isEmpty() && !args.getString(2).equals("")) {
                this.imgUrl = args.getString(2);
            } else {
                this.imgUrl = "http://m.shop.example/images/logo.jpg";
            }

            // Callers pass only "friend" or "timeline", which choose the friends or the Moments
            // platform.
            if (where.equals("friend")) {
                plat = ShareSDK.getPlatform(Wechat.NAME);
            }

            if (where.equals("timeline")) {

                plat = ShareSDK.getPlatform(WechatMoments.NAME);

            }

            // Each outcome is posted through UIHandler with the activity cast to Handler.Callback.
            // The hosting activity must therefore implement Handler.Callback, or the cast throws
            // ClassCastException.
            plat.setPlatformActionListener(new PlatformActionListener() {
                public void onError(Platform platform, int action, Throwable t) {
                    t.printStackTrace();
                    Message msg = new Message();
                    msg.what = MSG_ACTION_CCALLBACK;
                    msg.arg1 = 2;
                    msg.arg2 = action;
                    msg.obj = t;
                    UIHandler.sendMessage(msg, (Handler.Callback) cordova.getActivity());
                }

                public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                    Message msg = new Message();
                    msg.what = MSG_ACTION_CCALLBACK;
                    msg.arg1 = 1;
                    msg.arg2 = action;
                    msg.obj = platform;
                    UIHandler.sendMessage(msg, (Handler.Callback) cordova.getActivity());
                }

                public void onCancel(Platform platform, int action) {
                    Message msg = new Message();
                    msg.what = MSG_ACTION_CCALLBACK;
                    msg.arg1 = 3;
                    msg.arg2 = action;
                    msg.obj = platform;
                    UIHandler.sendMessage(msg, (Handler.Callback) cordova.getActivity());
                }
            });

            // 先加载分享图片，加载完成后再发起分享
            ImageLoader.getInstance().loadImage(this.imgUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Created when loading starts. The failure, completion and cancel callbacks
                    // each dismiss it.
                    loadingDialog = ProgressDialog.show(cordova.getActivity(), "分享", "图片获取中...");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Toast.makeText(cordova.getActivity().getApplicationContext(), "拉取信息失败，请重试!", Toast.LENGTH_SHORT).show();
                    loadingDialog.dismiss();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Only message 0 is posted to start the share. The share then sends imgUrl,
                    // not this loaded bitmap.
                    loadingDialog.dismiss();
                    Message loadingMessage = new Message();
                    loadingMessage.what = 0;
                    loadingHanler.sendMessage(loadingMessage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    loadingDialog.dismiss();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // weixin share handler
    @SuppressLint("HandlerLeak")
    private Handler loadingHanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only message 0, posted after the image loads, triggers a share.
            if (msg.what == 0) {
                Wechat.ShareParams wxSp = new Wechat.ShareParams();
                wxSp.setTitle(title);
                wxSp.setText(desc);

                // Shares as a web page: the link goes in url and the image is passed by its URL.
                wxSp.shareType = Platform.SHARE_WEBPAGE; // 网页类型分享
                wxSp.url = linkUrl;
                Log.d("URL", linkUrl);
                wxSp.imageUrl = imgUrl;
                plat.share(wxSp);

                // Both image caches are emptied after every share, so the next share downloads its
                // image again.
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
            }
        }
    };

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 30 out of 100, which keeps the byte array small.
        bmp.compress(Bitmap.CompressFormat.JPEG, 30, output);

        if (needRecycle) {
            // Recycling happens only after compressing, because a recycled bitmap can no longer be
            // drawn from.
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
