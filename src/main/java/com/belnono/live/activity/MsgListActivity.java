/*
 * Logs the current user into the JMessage IM client and then lists that user's conversations.
 * onCreate reads "uid" and "before_url" from preferences. The login callback calls
 * showConversations only on success, and showConversations builds the adapter over the SDK's
 * conversation list. Tapping a row looks up the target user, opens MsgDetailsActivity with that
 * user's name, app key and nickname, and finishes this screen. The down button may first reopen
 * LoginActivity with the decoded stored URL.
 */
package com.belnono.live.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.PrefUtil;
import app.util.TextUtil;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.belnono.live.R;
import com.belnono.live.adapter.MsgitemAdapter;
import com.belnono.live.base.BaseActivity;

import java.util.List;

public class MsgListActivity extends BaseActivity {
    @BindView(R.id.msglist_lv)
    RecyclerView msglist_lv;
    private MsgitemAdapter adapter;
    /**
     * Read once in onCreate; "0" is the default that means no URL is stored.
     */
    private String beforeUrl;
    @BindView(R.id.msglist_phone)
    ImageView msglistPhone;

    /**
     * Runs only from the login callback, so the list is built after a successful login; a null
     * conversation list leaves the RecyclerView without an adapter.
     */
    public void showConversations() {
            List<Conversation> conversations = JMessageClient.getConversationList();
            Log.e("gotResult: ",String.valueOf(conversations));

            if (conversations != null) {
                msglist_lv.setLayoutManager(new LinearLayoutManager(this));
                adapter = new MsgitemAdapter(conversations);
                msglist_lv.setAdapter(adapter);

                adapter.setOnItemClickListener(new MsgitemAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Indexes the same list object that was given to the adapter, so position
                        // matches the tapped row.
                        Conversation conversation = conversations.get(position);
                        Log.e("onItemClickListner: ",conversation.toJson());
                        // The user name and app key go into the "targetId" and "targetAppKey"
                        // extras that MsgDetailsActivity reads; a failed lookup opens nothing.
                        JMessageClient.getUserInfo(conversation.getTargetId(), new GetUserInfoCallback() {
                            @Override
                            public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                                if (responseCode != 0) {
                                    return;
                                }
                                Log.e("userInfo-got: ",userInfo.toJson());
                                Intent intent = new Intent(MsgListActivity.this,MsgDetailsActivity.class);
                                intent.putExtra("targetId", userInfo.getUserName());
                                intent.putExtra("targetAppKey", userInfo.getAppKey());
                                intent.putExtra("conv_tittle", userInfo.getNickname());
                                startActivity(intent);
                                finish();
                            }
                        });
                    }
                });

                // The receiver is registered only after a non-null list has loaded, while
                // onDestroy unregisters it in every case.
                JMessageClient.registerEventReceiver(this);
                adapter.notifyDataSetChanged();
            }

    }

  @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_list);
        setUnbinder(ButterKnife.bind(this));

        beforeUrl = PrefUtil.getString("before_url", "0", this);

        String uid = PrefUtil.getString("uid", "0", this);
        Log.e("initData: ",uid);
        // The IM account name is the stored uid with a fixed prefix, so uid 42 logs in as
        // "boyou42"; when no uid is stored, the default "0" is used.
        JMessageClient.login("boyou"+uid, "JMESSAGE_PASSWORD", new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                Log.e("gotResult: ",responseCode+"-------"+responseMessage);
                if (responseCode==0){
                    showConversations();
                    JMessageClient.enterSingleConversation("boyou"+uid);

                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        // The conversation is exited and the receiver dropped before the superclass teardown.
        JMessageClient.exitConversation();
        JMessageClient.unRegisterEventReceiver(this);
        super.onDestroy();
    }

    @OnClick(R.id.msglist_down)
    public void onViewClicked() {
        // Only a stored URL other than the "0" default is decoded and passed on as "msgurl". It is
        // then removed, so the next press only finishes the screen.
        if (beforeUrl!=null && !beforeUrl.equals("0")){
            String url = TextUtil.urlDecode(beforeUrl);
            Log.e("onViewClicked:_decoder ",url);
            Intent intent = new Intent(MsgListActivity.this,LoginActivity.class);
            intent.putExtra("msgurl",url);
            startActivity(intent);
            PrefUtil.removePref("before_url",this);
        }
        finish();
    }
}
