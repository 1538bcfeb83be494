/*
 * Shows a list of JMessage chat messages in a RecyclerView, one row per message. Each message's
 * direction picks the row layout and holder class, but the content is filled in later by a chain
 * of callbacks. Binding asks JMessageClient for the sender's user info, then for the sender's
 * avatar bitmap. Only in that last callback is the message JSON parsed and a text, an image
 * thumbnail or a voice icon shown. Image taps and link taps go out through two optional listeners,
 * which are read only when a tap happens, so they may be set at any time.
 */
package com.belnono.live.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ImageUtil;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetAvatarBitmapCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;

import com.belnono.live.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Held by reference, not copied. It may be null for an empty list, but binding and creating
     * rows index into it directly.
     */
    List<Message> messages;
    Context context;
    /**
     * Receives the extras "url" of a tapped text view. It is only wired up on Holder rows.
     */
    UrlClickListener urlClickListener;

    /**
     * The messages list may be null; getItemCount then reports zero rows until setMessages
     * supplies a list.
     */
    public ChatingAdapter(List<Message> messages, Context context) {
        this.messages = messages;
        this.context = context;

    }

    public void setUrlClickListener(UrlClickListener urlClickListener) {
        this.urlClickListener = urlClickListener;
    }

    /**
     * Replaces the whole list and redraws every row. Because view types are positions, holders for
     * old positions may be reused for whatever message now sits there.
     */
    public void setMessages(List<Message> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when messages are inserted before existing ones.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets its own view type, which onCreateViewHolder uses as an index to read
        // that message's direction. A recycled holder is only handed back for an item of the same
        // view type, which here means the same position.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        Message message = messages.get(position);
        // The content JSON, sender id and type name are captured now because they are only used
        // inside the asynchronous callbacks.
        final String json = message.getContent().toJson();
        final String fromID = message.getFromID();
        Log.e("allmessage", messages.toString());
        Log.e("message", message.toJson());
        // The enum name is matched below against "text", "image" and "voice". Any other type skips
        // the switch and leaves the row's views as they were.
        final String contentType = message.getContentType().name();
        GetUserInfoCallback getUserInfoCallback = null;
        // The holder class, set by direction in onCreateViewHolder, decides which view set the
        // callback fills.
        if (holder instanceof Holder) {
            getUserInfoCallback = new GetUserInfoCallback() {
                @Override
                public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                    // The avatar is fetched on every bind, and the message JSON is parsed only
                    // after it arrives. A failed sender lookup leaves the row as it is.
                    if (responseCode != 0) {
                        return;
                    }
                    // The avatar is loaded into the row in each case even if this inner call
                    // reports a nonzero code, since that code is not checked.
                    userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseMessage, Bitmap bitmap) {
                            //获取用户消息，消息类型，
                            try {
                                JSONObject obj = new JSONObject(json);
                                switch (contentType) {
                                    case "text":
                                        // The avatar is set inside each case, so a message of an
                                        // unlisted type gets no avatar either.
                                        Glide.with(context).load(bitmap).into(((Holder) holder).sendAvatar);
                                        // getString throws when "text" is missing, which jumps to
                                        // the catch and skips the extras handling below.
                                        String MessageContent = obj.getString("text");
                                        Log.e("MessageContent: ", MessageContent);
                                        ((Holder) holder).sendText.setText(MessageContent);
                                        ((Holder) holder).sendImage.setVisibility(View.GONE);
                                        ((Holder) holder).sendVoice.setVisibility(View.GONE);
                                        ((Holder) holder).sendText.setVisibility(View.VISIBLE);
                                        break;
                                    case "image":
                                        Glide.with(context).load(bitmap).into(((Holder) holder).sendAvatar);
                                        ((Holder) holder).sendImage.setVisibility(View.VISIBLE);
                                        ((Holder) holder).sendVoice.setVisibility(View.GONE);
                                        ((Holder) holder).sendText.setVisibility(View.GONE);
                                        // A missing "localThumbnailPath" throws here, after the
                                        // visibilities are already switched to the image view.
                                        final String localPath = obj.getString("localThumbnailPath");
                                        RequestOptions options = ImageUtil.roundedRequestOptions();
                                        Glide.with(context).load(localPath)
                                                .apply(options).into(((Holder) holder).sendImage);
                                        ((Holder) holder).sendImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (imageClickListener != null){
                                                    Log.e("onClick: ",localPath );
                                                    imageClickListener.onImageClick(localPath);
                                                }
                                            }
                                        });
                                        break;
                                    case "voice":
                                        Glide.with(context).load(bitmap).into(((Holder) holder).sendAvatar);
                                        ((Holder) holder).sendImage.setVisibility(View.GONE);
                                        ((Holder) holder).sendVoice.setVisibility(View.VISIBLE);
                                        ((Holder) holder).sendText.setVisibility(View.GONE);
                                        break;
                                }
                                // This runs after the switch for every content type. getJSONObject
                                // throws when "extras" is absent, so messages without extras show
                                // their content but get no link handler.
                                JSONObject extras = obj.getJSONObject("extras");
                                Log.e("extras--1--", extras.toString());
                                if (extras != null && !extras.equals("")) {
                                    // getString throws if extras has no "url", which also leaves
                                    // the text view without a link handler.
                                    final String url = extras.getString("url");
                                    Log.e("extras--2--- ", url);
                                    Log.e("gotResult--- ", obj.toString());

                                    ((Holder) holder).sendText.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // An empty url is ignored, and the tap does nothing
                                            // without a listener.
                                            if (url != null && !url.equals("")) {
                                                if (urlClickListener != null) {
                                                    urlClickListener.onUrlClick(url);
                                                }
                                            }
                                        }
                                    });
                                }

                            } catch (JSONException e) {
                                // Parse errors are only printed, so the row keeps whatever was
                                // shown before the failing step.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };
        } else if (holder instanceof Holder1) {
            getUserInfoCallback = new GetUserInfoCallback() {
                @Override
                public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                    // A failed sender lookup leaves the row unchanged.
                    if (responseCode != 0) {
                        return;
                    }
                    userInfo.getAvatarBitmap(new GetAvatarBitmapCallback() {
                        @Override
                        public void gotResult(int responseCode, String responseMessage, Bitmap bitmap) {
                            try {
                                // The same captured JSON is parsed, so the same missing-key
                                // failures apply here.
                                JSONObject obj = new JSONObject(json);
                                switch (contentType) {
                                    case "text":
                                        Glide.with(context).load(bitmap).into(((Holder1) holder).receiveAvatar);
                                        String MessageContent = obj.getString("text");
                                        Log.e("MessageContent: ", MessageContent);
                                        ((Holder1) holder).receiveText.setText(MessageContent);
                                        ((Holder1) holder).receiveImage.setVisibility(View.GONE);
                                        ((Holder1) holder).receiveVoice.setVisibility(View.GONE);
                                        ((Holder1) holder).receiveText.setVisibility(View.VISIBLE);
                                        break;
                                    case "image":
                                        Glide.with(context).load(bitmap).into(((Holder1) holder).receiveAvatar);
                                        ((Holder1) holder).receiveImage.setVisibility(View.VISIBLE);
                                        ((Holder1) holder).receiveVoice.setVisibility(View.GONE);
                                        ((Holder1) holder).receiveText.setVisibility(View.GONE);
                                        final String localPath = obj.getString("localThumbnailPath");
                                        RequestOptions options = ImageUtil.roundedRequestOptions();

                                        Glide.with(context).load(localPath)

                                                .apply(options).into(((Holder1) holder).receiveImage);
                                        ((Holder1) holder).receiveImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (imageClickListener != null){
                                                    Log.e("onClick: ",localPath );
                                                    imageClickListener.onImageClick(localPath);
                                                }
                                            }
                                        });
                                        break;
                                    case "voice":
                                        Glide.with(context).load(bitmap).into(((Holder1) holder).receiveAvatar);
                                        ((Holder1) holder).receiveImage.setVisibility(View.GONE);
                                        ((Holder1) holder).receiveVoice.setVisibility(View.VISIBLE);
                                        ((Holder1) holder).receiveText.setVisibility(View.GONE);
                                        break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            };
        } else {
            // Any other holder type gets no lookup, so nothing is bound.
            return;
        }

        // This starts the callback chain. Every change to the row happens inside the callbacks, so
        // the row shows its previous state until they return.
        JMessageClient.getUserInfo(fromID, getUserInfoCallback);

    }

    /**
     * Shared by image rows of both holder types. While it is null, image taps do nothing.
     */
    ImageClickListener imageClickListener;

    public interface ImageClickListener{
        void onImageClick(String path);
    }

    public void setMyOnItemClickListener(ImageClickListener listener){
        imageClickListener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


        // viewType is a position here (see getItemViewType), so it indexes the message whose
        // direction decides the layout.
        Message message = messages.get(viewType);
        // A direction named "receive" gets Holder with dia_sends; every other direction gets
        // Holder1 with dia_receives.
        if (message.getDirect().name().equals("receive")) {
            //对方
            View inflate = LayoutInflater.from(context).inflate(R.layout.dia_sends, parent, false);

            return new Holder(inflate);

        } else {
            //自己
            View inflate = LayoutInflater.from(context).inflate(R.layout.dia_receives, parent, false);

            return new Holder1(inflate);
        }


    }

    /**
     * Views for "receive" direction rows, looked up once from the dia_sends layout.
     */
    public class Holder extends RecyclerView.ViewHolder {

        private final TextView sendText;
        private final ImageView sendImage;
        private final ImageView sendAvatar;
        private final ImageView sendVoice;

        public Holder(@NonNull View itemView) {
            super(itemView);
            sendText = itemView.findViewById(R.id.send_tv);
            sendImage = itemView.findViewById(R.id.send_img);
            sendAvatar = itemView.findViewById(R.id.lift_iv);
            sendVoice = itemView.findViewById(R.id.send_yy);

        }
    }

    /**
     * Views for all other directions, looked up once from the dia_receives layout.
     */
    public class Holder1 extends RecyclerView.ViewHolder {

        private final TextView receiveText;
        private final ImageView receiveImage;
        private final ImageView receiveAvatar;
        private final ImageView receiveVoice;

        public Holder1(@NonNull View itemView) {
            super(itemView);
            receiveText = itemView.findViewById(R.id.receive_tv);
            receiveImage = itemView.findViewById(R.id.receive_img);
            receiveAvatar = itemView.findViewById(R.id.right_iv);
            receiveVoice = itemView.findViewById(R.id.receive_yy);

        }
    }



    public interface UrlClickListener {
        void onUrlClick(String url);
    }
}
