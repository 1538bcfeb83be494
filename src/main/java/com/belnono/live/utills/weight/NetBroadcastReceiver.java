/*
 * On each connectivity broadcast, reads the active network from ConnectivityManager and reports
 * whether it is connected to the listener held in BaseActivity's static networkListener, if one is
 * set.
 */
package com.belnono.live.utills.weight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belnono.live.base.BaseActivity;

/**
 * Tells the current activity (BaseActivity.networkListener) whether a network is connected after
 * each connectivity change.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    public interface NetworkStateListener {
        void onNetworkStateChanged(boolean connected);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network counts as disconnected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (BaseActivity.networkListener != null) {
            BaseActivity.networkListener.onNetworkStateChanged(info != null && info.isConnected());
        }
    }
}
