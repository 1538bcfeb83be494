/*
 * At process start, creates the QQ and WeChat SDK handles and keeps them in public static fields,
 * initializes the JMessage client, and registers a receiver for connectivity changes.
 */
package com.belnono.live.app;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import app.config.AppConfig;

import cn.jpush.im.android.api.JMessageClient;

import com.belnono.live.utills.weight.NetBroadcastReceiver;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

public class MyApp extends Application {

    public static Tencent qqSession;
    public static IWXAPI wxApi;

    @Override
    public void onCreate() {
        super.onCreate();
        qqSession = Tencent.createInstance(AppConfig.QQ_APP_ID, this);
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.WX_APP_ID, true);
        // Registers the WeChat handle under the same app id it was created with.
        wxApi.registerApp(AppConfig.WX_APP_ID);
        JMessageClient.init(this);
        // Registered on the Application context, so the receiver is not tied to any one activity's
        // lifecycle.
        registerReceiver(new NetBroadcastReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
