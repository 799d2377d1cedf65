/*
 * Bridges JavaScript calls to the Tencent QQ SDK for login, logout, user-info lookup and sharing
 * to QQ, Qzone and Tencent Weibo. execute dispatches on the action name, recreates the Tencent
 * instance on each call and keeps the callback context that the listeners later answer through. A
 * successful login writes the openid, the access token and an absolute expiry time to private
 * preferences. makeQqToken reads them back when the SDK session is no longer valid, and logout
 * clears them. Weibo sharing first downloads the image through the image loader, writes it to a
 * cache file on external storage and then posts it with the text.
 */
package com.jalrolix.m.tencentplugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.open.t.Weibo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//QQ登录与分享插件

public class tecentLoginandShare extends CordovaPlugin {
	
	// /注意mAppid的设置
		static String mAppID = "YOUR_QQ_APP_ID";
		/**
		 * Holds the context of the most recent execute call, and every listener replies through
		 * it, so a later call replaces the target of any reply still pending.
		 */
		protected CallbackContext callback;
		/**
		 * Replaced on every execute call by Tencent.createInstance with mAppID and the current
		 * activity.
		 */
		protected Tencent mTencent;
		protected UserInfo userInfo;
		protected JSONObject tokenJsonObject;
		protected JSONObject uesrJsonObject;
		/**
		 * Name of the private preferences file holding openID, access_token and expires_in;
		 * loginListener writes it, makeQqToken reads it and logout clears it.
		 */
		final String initString = "initlogin";
		public Context context;
		/**
		 * One progress dialog shared by all Weibo shares; it is created in initialize and
		 * dismissed when the image load fails or is cancelled, or when the post ends.
		 */
		public ProgressDialog dialog;
		/**
		 * Passed as req_type with QQ shares; qzoneShareType does the same for Qzone shares.
		 */
		private int qqShareType = 1; // 分享类型
		private int qzoneShareType = 1; // 分享类型
		/**
		 * Sent as cflag with both QQ and Qzone shares.
		 */
		private int mExtarFlag = 0x00;
		private Weibo mWeibo;

		@Override
		public void initialize(CordovaInterface cordova, CordovaWebView webView) {
			// The activity serves as the context for preferences, toasts and the dialog.
			context = cordova.getActivity();
			dialog = new ProgressDialog(context);
			super.initialize(cordova, webView);
		}

		@Override
		public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
				throws JSONException {
			callback = callbackContext;
			// Created before the dispatch, so every branch, logout included, uses a fresh instance
			// bound to the current activity.
			mTencent = Tencent.createInstance(mAppID, cordova.getActivity());
			if (action.equals("login")) {
				// The SDK login opens UI, so it is started on the UI thread; the result reaches JS
				// later through loginListener.
				cordova.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						QQAuth();
					}
				});
				return true;
			}else if (action.equals("logout")) {
					mTencent.logout(context);
				// Clearing these preferences removes the saved token, so afterwards makeQqToken
				// asks for a login instead of rebuilding a token.
				SharedPreferences getPreferences = context.getSharedPreferences(initString,
							context.MODE_PRIVATE);
				SharedPreferences.Editor editor = getPreferences.edit();
				editor.clear();
				editor.commit();
				// No result is sent to JS for logout.
				return true;
			}else if(action.equals("getUserInfo")) {
					// With a live SDK session its token is used; otherwise makeQqToken rebuilds
					// one, and that token carries no stored credentials once the saved expiry has
					// passed.
					if(mTencent.isSessionValid()){
						userInfo = new UserInfo(context, mTencent.getQQToken());
						userInfo.getUserInfo(userinfoIUiListener);
					}
					else{
						userInfo = new UserInfo(context, makeQqToken());
						userInfo.getUserInfo(userinfoIUiListener);
					}
					return true;
			}else if(action.equals("shareToQQ")) {
				// QQ and Qzone arguments are ordered link, title, description, image URL; a
				// missing argument throws JSONException out of execute, and an empty description
				// or image URL falls back to a fixed default.
				String title = args.getString(1);
				String linkUrl = args.getString(0);
				String desc = "";
				if(args.getString(2).isEmpty() || args.getString(2).equals("")){
					desc = "示例商城";
				}
				else{
					desc = args.getString(2);
				}
				String imagUrl = "";
				if(args.getString(3).isEmpty() || args.getString(3).equals("")){
					imagUrl = "http://m.shop.example/images/no-pic.png";
				}
				else{
					imagUrl = args.getString(3);
				}
				shareWithBundle(title, desc, linkUrl, imagUrl, "qq");
			    return true;
			}else if(action.equals("shareToQzone")) {
				String title = args.getString(1);
				String linkUrl = args.getString(0);
				String desc = "";
				if(args.getString(2).isEmpty() || args.getString(2).equals("")){
					desc = "示例商城";
				}
				else{
					desc = args.getString(2);
				}
				String imagUrl = "";
				if(args.getString(3).isEmpty() || args.getString(3).equals("")){
					imagUrl = "http://m.shop.example/images/no-pic.png";
				}
				else{
					imagUrl = args.getString(3);
				}
				shareWithBundle(title, desc, linkUrl, imagUrl, "qzone");
			    return true;
			}else if(action.equals("shareToQQWeibo")) {
				// Weibo takes a different order: title, image URL, link.
				String title = args.getString(0);
				String imgUrl = args.getString(1);
				String linkUrl = args.getString(2);
				if(imgUrl.equals("") || imgUrl.isEmpty()) imgUrl = "http://m.shop.example/images/no-pic.png";
				if(mTencent.isSessionValid()){
					// The Weibo object is built on the application context, while the dialog and
					// toasts use the activity.
					mWeibo = new Weibo(context.getApplicationContext(),mTencent.getQQToken());
					doShareToTqq(mWeibo, title, imgUrl,linkUrl);
					return true;
				}
				else{
					// Without a valid session the token rebuilt from the saved login is used;
					// with none, makeQqToken asks to log in and nothing is shared.
					QQToken token = makeQqToken();
					if(token.isSessionValid()){
						mWeibo = new Weibo(context.getApplicationContext(), token);
						doShareToTqq(mWeibo, title, imgUrl,linkUrl);
					}
					return true;
				}
			}else {
				return false;
			}
		}
		
		/**
		 * Posts the title and link joined by "||" together with an image; sendPicText takes a file
		 * path, so the image is first fetched with the image loader and saved to a cache file.
		 */
		protected void doShareToTqq(final Weibo mWeibo,final String title,final String imgUrl,final String linkUrl) {
			// execute runs on Cordova's bridge thread: the dialog, and the image loader whose
			// callbacks toast, start on the UI thread.
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					dialog.setTitle("腾讯微博");
					dialog.setMessage("分享中...");
					dialog.show();
					ImageLoader.getInstance().loadImage(imgUrl, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// A failed download ends the share with only the dialog closed; no
							// toast is shown and JS gets no result.
							dialog.dismiss();
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
							// Every share writes to the same cache path under external storage;
							// mkdirs creates the folder on first use and leaves an existing one
							// alone.
							String mCachePath = Environment.getExternalStorageDirectory().toString() + "/com.jalrolix.m/cache/";
							String file = mCachePath + "cache.png";
							File mCacheFilePath = new File(file);
							mCacheFilePath.getParentFile().mkdirs();
							try {
								FileOutputStream fout = new FileOutputStream(mCacheFilePath);
								// JPEG quality is 80 of 100; the bitmap is recycled once written,
								// so it must not be touched after this point.
								bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
								fout.close();
								bitmap.recycle();
								// For example, title "Sale" and link "a/b" are posted as the text
								// "Sale||a/b".
								mWeibo.sendPicText(title + "||"+ linkUrl, file, new IUiListener() {
									@Override
									public void onError(UiError error) {
										dialog.dismiss();
										Toast.makeText(cordova.getActivity(), "微博分享失败", Toast.LENGTH_SHORT).show();
									}
									@Override
									public void onComplete(Object object) {
										dialog.dismiss();
										Toast.makeText(cordova.getActivity(), "微博分享成功", Toast.LENGTH_SHORT).show();
									}
							
									@Override
									public void onCancel() {
										dialog.dismiss();
									}
								});
							} catch (IOException e) {
								// An IOException from opening or writing the file skips the post
								// and reports failure by toast only.
								dialog.dismiss();
								Toast.makeText(cordova.getActivity(), "微博分享失败", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							dialog.dismiss();
						}
					});
				}
			});
		}

		/**
		 * 从当前会话或已保存的登录信息生成QQToken
		 */
		private QQToken makeQqToken(){
			if(mTencent.isSessionValid()){
				return mTencent.getQQToken();
			}
			else {
				Tencent TQQTencent = Tencent.createInstance(mAppID, context.getApplicationContext());
				SharedPreferences getuserPreferences = context.getSharedPreferences(initString, context.MODE_PRIVATE);
				// expires_in is stored as an absolute time in milliseconds and reads as 0 when
				// absent.
				Long expires_in = getuserPreferences.getLong("expires_in", 0) ;//定义一个SharedPreferences并取值
			    // Example: a stored time 7,200,000 ms ahead of now gives 7200 seconds; an absent
			    // value gives a large negative number and so the login prompt.
			    Long expire = (expires_in - System.currentTimeMillis()) / 1000;//计算出剩余有效秒数
			    // In this branch the returned token carries no stored openid or access token; only
			    // the Weibo branch of execute checks isSessionValid on it.
			    if(expire <= 0 ) {
			    	// Called from execute, on Cordova's bridge thread: toasts need the UI thread.
			    	cordova.getActivity().runOnUiThread(new Runnable() {
			    		public void run() {
			    			Toast.makeText(context.getApplicationContext(), "请先登录再分享到微博哦 :)",Toast.LENGTH_SHORT).show();
			    		}
			    	});
			    }
			    else{
			    	String opendID = getuserPreferences.getString("openID", "");
					String access_token = getuserPreferences.getString("access_token", "");
					TQQTencent.setOpenId(opendID);
					// The remaining seconds, not the stored absolute time, are passed to the SDK
					// as the expires_in string.
					TQQTencent.setAccessToken(access_token, expire.toString());//将openid和accessToken重新赋值回来
			    }
				// The token comes from this new instance and carries the restored openid and
				// access token only when the else branch set them.
				return TQQTencent.getQQToken();
			  }
		}

		/**
		 * Overrides onComplete so fetching user info does not show the login-success toast. Errors
		 * go to JS as an error; cancels send nothing.
		 */
		IUiListener userinfoIUiListener = new BaseUiListener(){
			@Override
			public void onComplete(final Object response) {
				// The cast relies on the SDK answering with a JSONObject; the whole user-info
				// object goes to JS unchanged.
				doComplete((JSONObject)response);
			}
			
			@Override
			protected void doComplete(JSONObject values) {
				PluginResult rs = new PluginResult(PluginResult.Status.OK,values);
		        callback.sendPluginResult(rs);
		     }

			@Override
			public void onError(UiError e) {
				callback.error(e.toString());
			}

			@Override
			public void onCancel() {
			}
		};
		
		/**
		 * Default listener: on success it shows the login toast and then calls doComplete; an error
		 * or a cancel is toasted and sent to JS as an error. Subclasses override doComplete to act
		 * on the response.
		 */
		private class BaseUiListener implements IUiListener {
			@Override
			public void onComplete(Object response) {
				Toast.makeText(context.getApplicationContext(), "登录成功", Toast.LENGTH_LONG).show();
				doComplete((JSONObject)response);
			}
			
			protected void doComplete(JSONObject values) {
			}
			
			@Override
			public void onError(UiError e) {
				Toast.makeText(context.getApplicationContext(),"错误信息:"+e,Toast.LENGTH_LONG).show();
				callback.error(e.toString());
			}
			@Override
			public void onCancel() {
				Toast.makeText(context.getApplicationContext(), "已取消登录", Toast.LENGTH_SHORT).show();
				callback.error("已取消登录");
			}
		};

		/**
		 * Sends the SDK's login response to JS and stores its openid, access token and expiry for
		 * makeQqToken.
		 */
		IUiListener loginListener = new BaseUiListener() {
			@Override
			protected void doComplete(JSONObject values) {
				Log.d("QQAuth", "login complete");
				callback.success(values);
				Activity activity = cordova.getActivity();
				SharedPreferences getuserPreferences = activity.getSharedPreferences(initString, Context.MODE_PRIVATE);
				try {
					SharedPreferences.Editor editor = getuserPreferences.edit();
					editor.putString("openID", values.getString("openid"));
					editor.putString("access_token", values.getString("access_token"));
					// The SDK gives expires_in in seconds, and it is stored as absolute
					// milliseconds: a value of 7776000 received at time T is stored as T +
					// 7,776,000,000.
					editor.putLong("expires_in", System.currentTimeMillis()+ Long.parseLong(values.getString("expires_in")) * 1000);
					editor.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		private void QQAuth() {
			// Requests the scope "all"; loginListener handles the answer.
			mTencent.login(cordova.getActivity(), "all", loginListener);
		}

		/**
		 * Builds the SDK bundle from the same four values: QQ takes one imageUrl string plus
		 * appName, while Qzone takes imageUrl as a string list, here with one entry.
		 */
		private void shareWithBundle(final String title, final String summary,
				final String targetUrI, final String imageUrI, String action) {
				final Bundle params = new Bundle();
				if (action.equals("qq")) {
					params.putString("title", title);
					params.putString("targetUrl", targetUrI);
					params.putString("summary", summary);
					params.putString("appName", "示例商城");
					params.putString("imageUrl", imageUrI);
					params.putInt("req_type", qqShareType);
					params.putInt("cflag", mExtarFlag);
					doShareToQQ(params);
				} else if (action.equals("qzone")) {
					params.putString("title", title);
					params.putString("targetUrl", targetUrI);
					params.putString("summary", summary);
					params.putInt("req_type", qzoneShareType);
					params.putInt("cflag", mExtarFlag);
					ArrayList<String> imgUrls = new ArrayList<String>();
					imgUrls.add(imageUrI);
					params.putStringArrayList("imageUrl",
							imgUrls);
					doShareToQzone(params);
				}
		}

		/**
		 * The listener overrides all three callbacks with toasts only, so the callback context is
		 * never answered for QQ shares.
		 */
		private void doShareToQQ(Bundle params) {
			mTencent.shareToQQ(cordova.getActivity(), params, new BaseUiListener(){
				@Override
				public void onError(UiError e) {
					Toast.makeText(context, "分享失败 :(", Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onComplete(Object response) {
					Toast.makeText(context, "分享成功 :)", Toast.LENGTH_LONG).show();
				}
				
				@Override
				public void onCancel() {
					Toast.makeText(context, "已取消分享 :(", Toast.LENGTH_SHORT).show();
				}
			});
		}

		/**
		 * All three Qzone share callbacks are empty, so neither the user nor JS hears the outcome.
		 */
		protected void doShareToQzone(Bundle params) {
			mTencent.shareToQzone(cordova.getActivity(), params, new BaseUIListener(context) {
				@Override
				public void onComplete(Object response) {
				}

				@Override
				public void onError(UiError e) {
				}

				@Override
				public void onCancel() {
				}
			});
		}
		
		/**
		 * Bound to the looper of the thread that constructs the plugin; it shows a toast for each
		 * message it receives, and TQQApiListener posts to it.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Toast.makeText(context, "微博分享成功 :)", Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(context, "微博分享成功 :)", Toast.LENGTH_SHORT).show();
				}
			}
		};

		/**
		 * Reports a successful Weibo API call (ret equal to 0) by posting a message that carries
		 * the scope and the raw response to mHandler; other ret values are ignored.
		 */
		private class TQQApiListener extends BaseUIListener {
			private String mScope = "all";

			public TQQApiListener(String scope, boolean needReAuth, Activity activity) {
				super(activity);
				mScope = scope;
			}

			@Override
			public void onComplete(Object response) {

				try {
					JSONObject json = (JSONObject) response;
					// getInt throws JSONException when ret is absent or not numeric, and that case
					// is shown in a toast with the raw response.
					int ret = json.getInt("ret");
					if (ret == 0) {
						Message msg = mHandler.obtainMessage(0, mScope);
						Bundle data = new Bundle();
						data.putString("response", response.toString());
						msg.setData(data);
						mHandler.sendMessage(msg);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(context, "onComplete() JSONException: " + response.toString() ,Toast.LENGTH_SHORT).show();
			}
		}
	
	}
}
