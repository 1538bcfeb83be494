package com.belnono.live.base;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util.ActivityStack;
import app.util.LiveApi;
import app.util.ToastUtil;

import butterknife.Unbinder;

import cn.jpush.im.android.api.JMessageClient;

import com.belnono.live.utills.weight.NetBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements NetBroadcastReceiver.NetworkStateListener {

    private Unbinder unbinder;
    /**
     * Static field holding the activity most recently created or resumed. An activity's onDestroy
     * clears it only while it still points at that activity.
     */
    public static NetBroadcastReceiver.NetworkStateListener networkListener;
    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.REQUEST_INSTALL_PACKAGES};

    List<String> denied = new ArrayList<>();
    /**
     * 查看是否权限被全部授予
     */
    private void checkAndRequestPermissions() {
        // The list is rebuilt on each call, so only permissions not currently granted are
        // requested. When all are granted, no request is made.
        denied.clear();
        for (int i=0;i<perms.length;i++) {
            if (ContextCompat.checkSelfPermission(this, perms[i]) != PackageManager.PERMISSION_GRANTED)
                denied.add(perms[i]);
        }
        if (!denied.isEmpty()) {
            // Request code 2 identifies this request in the permission result callback.
            ActivityCompat.requestPermissions(this, denied.toArray(new String[denied.size()]), 2);
        }
    }


    public void setUnbinder(Unbinder unbinder) {
        this.unbinder = unbinder;
    }

    //网络状态改变
    @Override
    public void onNetworkStateChanged(boolean isNetworkAvailable) {
        if (!isNetworkAvailable) {
            ToastUtil.showToast(this, "无网络连接");
            //网络未连接
        }
    }

    public void applyMaxAspectRatio() {
        ApplicationInfo ai = null;
        try {
            ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (ai == null) {
            // Missing application info is treated as fatal.
            throw new IllegalArgumentException(" get application info = null ");
        }
        Bundle metaData = ai.metaData;
        // Writes android.max_aspect into the metadata bundle. The bundle is null when the manifest
        // declares no meta-data, and then this line throws.
        metaData.putString("android.max_aspect", "2.1");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the permission and update checks, so the network listener points at this
        // activity from creation.
        networkListener = this;
        checkAndRequestPermissions();

        applyMaxAspectRatio();
        ActivityStack.getInstance().addActivity(this);
        LiveApi.checkAppUpdate(this);

    }

    @Override
    protected void onDestroy() {
        //释放
        if (networkListener == this) networkListener = null;
        ActivityStack.getInstance().removeActivity(this);
        // Every activity unregisters from JMessage events here, whether or not it registered.
        JMessageClient.unRegisterEventReceiver(this);
        if (unbinder != null) {
            unbinder.unbind();
        }
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        networkListener = this;
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        // Font scale is forced back to 1.0 on every resume, so the system font size setting does
        // not scale this app's text.
        configuration.fontScale = 1.0f;
        resources.updateConfiguration(configuration,resources.getDisplayMetrics());
    }


}
