/*
 * Shows one single-user chat from the JMessage IM client and sends text, camera photos and stored
 * image paths into it. onCreate binds the views, registers for IM events and calls
 * loadConversation. loadConversation reads the target from the Intent, loads or creates the
 * conversation, copies its messages into chatMessages, and only then builds the adapter in
 * setupRecycler. Each sending path shares the conversation and adapter fields and refreshes the
 * adapter from conversation.getAllMessage(). onResume enters the conversation and onPause exits
 * it, so the conversation is entered only while the screen is in front.
 */
package com.belnono.live.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConfig;
import app.util.ImageUtil;
import app.util.PrefUtil;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetReceiptDetailsCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.api.BasicCallback;

import com.belnono.live.R;
import com.belnono.live.activity.image.ImageActivity;
import com.belnono.live.adapter.ChatingAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MsgDetailsActivity extends AppCompatActivity{

    @BindView(R.id.jg_details_recy)
    RecyclerView jgDetailsRecy;

    @BindView(R.id.msg_username)
    TextView msgUsername;
    @BindView(R.id.rl_send)
    RelativeLayout rlSend;
    @BindView(R.id.ll_send)
    LinearLayout llSend;
    @BindView(R.id.et_send)
    EditText etSend;
    @BindView(R.id.yuyin_ll)
    LinearLayout yuyinLl;
    /**
     * Backing list handed to ChatingAdapter when it is constructed; it is filled once in
     * loadConversation, and later refreshes go through adapter.setMessages rather than this list.
     */
    private List<Message> chatMessages = new ArrayList<>();
    private ChatingAdapter adapter;
    private String convTitle;
    private String targetAppKey;
    private String targetId;
    private Conversation conversation;
    /**
     * Last result of conversation.getAllMessage(); the text-send callback refreshes the adapter
     * only when this is non-null, which holds once loadConversation has loaded a conversation.
     */
    private  List<Message> messages;

    /**
     * Builds the adapter over chatMessages and wires its link and image click hooks; it is called
     * only from loadConversation, after chatMessages has been filled. stackFromEnd anchors the
     * list at the bottom, so the last messages are the ones visible first.
     */
    @SuppressLint("WrongConstant")
    private void setupRecycler() {
        adapter = new ChatingAdapter(chatMessages, this);

        LinearLayoutManager lm = new LinearLayoutManager(this);
        lm.setOrientation(RecyclerView.VERTICAL);
        lm.setStackFromEnd(true);

        jgDetailsRecy.setLayoutManager(lm);
        jgDetailsRecy.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // A link tapped inside a message is passed to LoginActivity under the extra "msg_url".
        adapter.setUrlClickListener(new ChatingAdapter.UrlClickListener() {
            @Override
            public void onUrlClick(String msg_url) {
                Intent intent = new Intent(MsgDetailsActivity.this,LoginActivity.class);
                intent.putExtra("msg_url",msg_url);
                startActivity(intent);
            }
        });

        // A tapped image opens in a full-screen popup centred over the decor view, and the
        // iv_delete layout inside it dismisses the popup.
        adapter.setMyOnItemClickListener(new ChatingAdapter.ImageClickListener() {
            @Override
            public void onImageClick(final String imgUrl) {
                Log.e("onItemClick: ",imgUrl);
                View contentView = LayoutInflater.from(MsgDetailsActivity.this).inflate(R.layout.item_image, null);
                ImageView iv_image = contentView.findViewById(R.id.iv_delete_cancel);
                RelativeLayout rl_delete = contentView.findViewById(R.id.iv_delete);
                RequestOptions options = ImageUtil.roundedRequestOptions();

                Glide.with(MsgDetailsActivity.this).load(imgUrl).apply(options).into(iv_image);

                final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                popupWindow.setTouchable(true);
                popupWindow.setFocusable(true);
                // PopupWindow needs a background drawable for outside touches to dismiss it on
                // older platform versions, so an empty BitmapDrawable is set.
                popupWindow.setBackgroundDrawable(new BitmapDrawable());

                // 设置点击窗口外边窗口消失
                popupWindow.setOutsideTouchable(true);

                popupWindow.setContentView(contentView);

                View rootView = getWindow().getDecorView().getRootView();
                popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

                rl_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Reads the extras "targetId", "targetAppKey" and "conv_tittle", the exact keys
     * MsgListActivity puts, so any other caller must use the same spelling.
     */
    public void loadConversation() {
        Intent intent = getIntent();
        targetId =intent.getStringExtra("targetId");
        targetAppKey =intent.getStringExtra("targetAppKey");
        convTitle = intent.getStringExtra("conv_tittle");
        msgUsername.setText(convTitle);

        Log.e("onCreate_type: ",targetId);

        // This is asynchronous. Both input bars are hidden when the target's "type" extra is
        // anything other than "user", or missing, so they can show briefly before the result
        // arrives. A failed lookup leaves them shown.
        JMessageClient.getUserInfo(targetId, new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                if (responseCode != 0) {
                    return;
                }
                String type = userInfo.getExtra("type");
                Log.e("onCreate_type: ",type + "");
                Log.e("myInfo_type: ",userInfo.toJson());
                if (!"user".equals(type)){
                    Log.e("initData_type: ",type + "");
                    rlSend.setVisibility(View.GONE);
                    llSend.setVisibility(View.GONE);
                }
            }
        });

        // onResume makes this same call again, so on first start the conversation is entered twice
        // in a row.
        JMessageClient.enterSingleConversation(targetId,targetAppKey);

        // An existing local conversation is reused; otherwise one is created, so the steps below
        // have a conversation to read messages from.
        conversation = JMessageClient.getSingleConversation(targetId,targetAppKey);
        if (conversation==null){
            conversation = Conversation.createSingleConversation(targetId,targetAppKey);
        }
        if (conversation !=null){

          messages = conversation.getAllMessage();
            chatMessages.addAll(messages);
            Log.e("initDate_detaills", messages.toString());
            Log.e("initDate_mConversation", conversation.toJson());
            setupRecycler();
        }
    }

    /**
     * Handles the camera result: the Bitmap in the "data" extra is compressed, wrapped as
     * ImageContent and sent into the current conversation. Only AppConfig.CAMERA_REQUEST_CODE with
     * RESULT_OK is acted on. The adapter is refreshed right after the message is created and
     * before sendMessage is called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onActivityResult: ",requestCode+"");
//        拍照发送照片
        if (requestCode==AppConfig.CAMERA_REQUEST_CODE && resultCode==RESULT_OK){
            Bitmap bitmap = ImageUtil.compressImage((Bitmap) data.getExtras().get("data"));
            ImageContent imgCont = new ImageContent(bitmap);
            Message msg = conversation.createSendMessage(imgCont);
            if (adapter!=null && conversation!=null){
                adapter.setMessages(conversation.getAllMessage());
            }
            JMessageClient.sendMessage(msg);
        }

    }

    /**
     * ButterKnife.bind must run before loadConversation, because loadConversation writes to
     * msgUsername and jgDetailsRecy. Registering the event receiver here is what lets onEvent
     * receive MessageEvent callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_details);
        ButterKnife.bind(this);
        JMessageClient.registerEventReceiver(this);
        loadConversation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
       JMessageClient.unRegisterEventReceiver(this);
    }

    //消息接受
    public void onEvent(MessageEvent event) {

        // Incoming messages are only logged; the chat list is not refreshed when one arrives.
        Log.e("run: ",event.getMessage().toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        JMessageClient.exitConversation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        JMessageClient.enterSingleConversation(targetId,targetAppKey);
        // "0" is the default returned when no "imagepath" preference is stored, so only a stored
        // value reaches the sending block.
        String imagePaths = PrefUtil.getString("imagepath", "0", this);
        if (imagePaths != "0" && imagePaths != null){
            // The stored value is read as a bracketed list. For example, "[/a.jpg, /b.jpg]" loses
            // its first and last characters and becomes "/a.jpg, /b.jpg". split then gives two
            // entries, and each entry is trimmed before its file is sent.
            String substring = imagePaths.substring(1, imagePaths.length() - 1);
            Log.e("image_paths: ",imagePaths);
            Log.e("substring: ",substring);
            //如果有转号需要先根据“,”分割，否则直接将image path传入发送消息
            String[] split = substring.split(",");
           try {
                Log.e("onResume: ",split.toString());

                // With a single path, split returns one entry, and the else branch sends the whole
                // substring without trimming it.
                if (split.length>1){
                    for (int i = 0; i <split.length ; i++) {
                        String path = split[i].trim();
                        Log.e("onResume_split ",split[i]);
                        Log.e("onResume_split1: ",path);
                        Message message = JMessageClient.createSingleImageMessage(targetId,targetAppKey,new File(path));
                        JMessageClient.sendMessage(message);
                    }

                }else {
                    try {
                        Message message = JMessageClient.createSingleImageMessage(targetId,targetAppKey,new File(substring));
                        JMessageClient.sendMessage(message);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // After the sends, the adapter is refreshed and the preference is removed, so the same
            // images are not sent again on the next resume.
            messages = conversation.getAllMessage();
            adapter.setMessages(messages);
            PrefUtil.removePref("imagepath",this);

        }
    }

    @OnClick({R.id.msg_down, R.id.msg_xiangce, R.id.msg_paizhao, R.id.msg_yuyin, R.id.msg_biaoqing, R.id.btn_send})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            // Opens the conversation list as a new activity and finishes this one.
            case R.id.msg_down:
                startActivity(new Intent(this,MsgListActivity.class));
                finish();
                break;
            case R.id.msg_xiangce:
                //发送图片
                startActivity(new Intent(this, ImageActivity.class).putExtra("amount","9"));
                break;
            case R.id.msg_paizhao:
                //发送照片
                ImageUtil.openCamera(this);
                break;
            // Hides both text input bars and shows yuyinLl; nothing in this class makes the bars
            // visible again.
            case R.id.msg_yuyin:
                rlSend.setVisibility(View.GONE);
                llSend.setVisibility(View.GONE);
                yuyinLl.setVisibility(View.VISIBLE);
                break;
            case R.id.msg_biaoqing:
                break;
            case R.id.btn_send:
                // The text is trimmed before the empty check, so whitespace-only input sends
                // nothing.
                String text = etSend.getText().toString().trim();
                if (!text.equals("")){
                Message message = conversation.createSendMessage(new TextContent(text));
                // Only a successful send (responseCode 0) refreshes the adapter from the
                // conversation, then requests the receipt details and logs them.
                message.setOnSendCompleteCallback(new BasicCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseMessage) {
                        Log.e("gotResult: ",responseMessage);
                        if (responseCode == 0){
//                            发送成功回调
                            if (messages !=null && adapter !=null){
                                //更新消息记录到聊天记录
                                messages = conversation.getAllMessage();
                                adapter.setMessages(messages);
                            }

                         message.getUnreceiptCnt(); //获得未送达总数
                         message.getReceiptDetails(new GetReceiptDetailsCallback() {
                             @Override
                             public void gotResult(int responseCode, String responseMessage, List<ReceiptDetails> list) {
                                 Log.e("gotResult: ",responseCode+"---"+responseMessage+"---------"+list.toString());
                             }
                         });//获得消息送达列表;
                        }
                    }
                });
                    MessageSendingOptions options = new MessageSendingOptions();
                    //是否离线消息
                    options.setRetainOffline(false);
                    JMessageClient.sendMessage(message, options);
                    // The input is cleared as soon as sendMessage is called, whether or not the
                    // send later succeeds.
                    etSend.setText("");
                }
                break;
        }
    }
}
