/*
 * Shows a list of JMessage users, one name per row. A tap on the name reports that row's position
 * to an optional listener, and the caller looks up the user in the list it passed in.
 */
package com.belnono.live.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.im.android.api.model.UserInfo;

import com.belnono.live.R;

import java.util.List;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.Holder> {
    private ItemClickListener itemClickListener;
    private List<UserInfo> users;
    private Context context;

    public ListAdapter(Context context, List<UserInfo> users) {
        this.context = context;
        this.users = users;
    }

    /**
     * Can be set after rows are bound, because the handler reads the listener at tap time.
     */
    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, final int position) {

        holder.nameView.setText(users.get(position).getUserName());
        // Only the name view is clickable, not the whole row.
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position comes from bind time, so it goes stale if the list changes
                    // without a rebind.
                    itemClickListener.onItemClick(position);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        // users must not be null; its size is read directly.
        return users.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list_hz, parent, false);

        return new Holder(view);
    }

    public interface ItemClickListener{
        void onItemClick(int position);
    }


    public class Holder extends RecyclerView.ViewHolder {
        private TextView nameView;

        public Holder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.list_name);
            ImageView iconView = itemView.findViewById(R.id.lift_iv);
        }
    }
}
