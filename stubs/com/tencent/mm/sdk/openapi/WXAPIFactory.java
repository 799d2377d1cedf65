// Stand-in for the WeChat SDK: creates the app's handle on WeChat, which logs its registration.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, final String appId) {
        Log.d("WXAPI", "createWXAPI " + appId);
        return new IWXAPI() {
            public boolean registerApp(String registeredId) {
                Log.d("WXAPI", "registerApp " + registeredId);
                return registeredId != null && registeredId.equals(appId);
            }
        };
    }
}
