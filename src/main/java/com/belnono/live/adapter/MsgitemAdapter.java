package com.belnono.live.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Conversation;

import com.belnono.live.R;

import java.util.List;

/**
 * Lists JMessage conversations. The row layout comes from the logged-in user's "type" extra rather
 * than from each row, so every row in one list uses the same holder class.
 */
public class MsgitemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Conversation> conversations;
    private OnItemClickListener itemClickListener;

    public MsgitemAdapter(List<Conversation> conversations) {
        this.conversations = conversations;

    }



    /**
     * 移除
     *
     * @param position 位置
     */
    private void removeConversation(int position) {
        // The conversation is deleted through JMessageClient before it leaves the list, so its
        // target id and app key are read while it is still at position.
        JMessageClient.deleteSingleConversation(conversations.get(position).getTargetId(),conversations.get(position).getTargetAppKey());
        this.conversations.remove(position);
        this.notifyItemRemoved(position);
        // Rebinds the rows after the removed one, so the positions they captured at bind time
        // match the shorter list again.
        this.notifyItemRangeChanged(position, getItemCount());
        this.notifyDataSetChanged();
    }

    /**
     * 设置点击事件
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * 回调接口
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * 获得条目
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return this.conversations == null ? 0 : this.conversations.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        //获取conversation
        Conversation conversation = conversations.get(position);
        // Row contents are filled asynchronously. User info is fetched, then its avatar, and
        // AvatarBitmapCallback writes into this holder using the position captured here.
        final String userId = conversation.getTargetId();
        final Object targetInfo = conversation.getTargetInfo();
        Log.e("conversation: ",conversation.toJson());
        Log.e("conversation: ",targetInfo+"");
               //聊天List查询用户信息
                JMessageClient.getUserInfo(userId, new UserInfoCallback(this, conversation, holder, position));

                if (holder instanceof UserViewHolder) {
                    final UserViewHolder userViewHolder = (UserViewHolder) holder;
                    userViewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemClickListener != null) {
                                // This is the position from bind time. It stays current only
                                // because a removal rebinds the rows.
                                itemClickListener.onItemClick(v, position);
                            }
                        }
                    });
                }

    }

    /**
     * 加载布局
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only "system" and "user" are handled. Any other value leaves viewHolder null, and a null
        // type throws NullPointerException in the switch.
        String type =JMessageClient.getMyInfo().getExtra("type");
        Log.e("onCreateViewHolder: ",type);
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        switch(type){
            case "system":
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_sys, parent, false);
                viewHolder = new SystemViewHolder(view);
                break;
            case "user":
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_user, parent, false);
                viewHolder = new UserViewHolder(view);
                break;
        }
        return viewHolder;
    }
    /**
     * right_text_view may be absent from layout_item_user, so it is null-checked before a listener
     * is attached.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView sexView;
        TextView gradeView;
        ImageView avatarView;
        TextView contentView;
        TextView timeView;
        TextView quantityView;
        TextView rightTextView;
        RelativeLayout rootLayout;
        UserViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.msg_title);
            sexView = itemView.findViewById(R.id.msg_sex);
            gradeView = itemView.findViewById(R.id.msg_grade);
            avatarView = itemView.findViewById(R.id.msg_img);
            contentView = itemView.findViewById(R.id.msg_cont);
            timeView = itemView.findViewById(R.id.msg_time);
            quantityView = itemView.findViewById(R.id.msg_quantity);
            rightTextView = itemView.findViewById(R.id.right_text_view);
            rootLayout = itemView.findViewById(R.id.msg_rl);


            if (rightTextView != null) {
                rightTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the click happens, not at bind time.
                        // NO_POSITION means the row is no longer in the adapter, so nothing is
                        // removed.
                        if(getAdapterPosition() != RecyclerView.NO_POSITION ){
                            removeConversation(getAdapterPosition());
                        }
                    }
                });
            }


        }
    }

    /**
     * 系统消息条目
     */
    class SystemViewHolder extends RecyclerView.ViewHolder {
        TextView timeView;
        TextView titleView;
        TextView contentView;
        ImageView imageView;
        TextView quantityView;
        TextView rightTextView;
        SystemViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.msg_title);
            imageView = itemView.findViewById(R.id.msg_img);
            contentView = itemView.findViewById(R.id.msg_cont);
            timeView = itemView.findViewById(R.id.msg_time);
            quantityView = itemView.findViewById(R.id.msg_quantity);
            rightTextView = itemView.findViewById(R.id.right_text_view);
            // rootLayout is only a local here, and onBindViewHolder attaches the item click
            // listener to user rows only.
            RelativeLayout rootLayout = itemView.findViewById(R.id.msg_rl);

            // Unlike user rows, layout_item_sys must contain right_text_view, or this call throws.
            rightTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getAdapterPosition() != RecyclerView.NO_POSITION){
                        removeConversation(getAdapterPosition());
                    }
                }
            });
        }
    }

}
