package com.belnono.live.adapter;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;

/**
 * First step of filling a row. It keeps the conversation, holder and bind-time position for
 * AvatarBitmapCallback; the adapter argument is not stored.
 */
class UserInfoCallback extends GetUserInfoCallback {
    final Conversation conversation;
    final RecyclerView.ViewHolder holder;
    final int position;

    UserInfoCallback(MsgitemAdapter adapter, Conversation conversation, RecyclerView.ViewHolder holder, int position) {
        this.conversation = conversation;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
        //设置图片
        Log.e("userInfo: ", responseCode+"---"+userInfo);
        // A failed lookup has no userInfo to fetch an avatar for; the row is left as it is.
        if (responseCode != 0) {
            return;
        }
        userInfo.getAvatarBitmap(new AvatarBitmapCallback(this,userInfo));
    }
}
