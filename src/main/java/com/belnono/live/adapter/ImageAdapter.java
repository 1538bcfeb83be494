/*
 * Grid adapter for picking several images. Each row loads the item's name as an image source with
 * Glide and toggles selection from its check box. Selection is kept in two places that must stay
 * in step: the item's enabled flag and the caller's shared selectedList, capped at
 * ImageActivity.maxSelectCount. After every tap, the listener is told the new count and list.
 */
package com.belnono.live.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import app.model.Item;

import com.belnono.live.R;
import com.belnono.live.activity.image.ImageActivity;
import com.bumptech.glide.Glide;

import java.util.List;

public class ImageAdapter extends CommonRecycleAdapter<Item> {

    private Context context;
    private List<Item> selectedList;
    private SelectionListener listener;

    public void setSelectionListener(SelectionListener listener){
        this.listener = listener;
    }

    /**
     * selectedList is kept by reference, so the caller sees every addition and removal. Binding
     * shows selection from the item's enabled flag alone.
     */
    public ImageAdapter(Context context, List<Item> data, List<Item> selectedList,LayoutResolver resolver) {
        super(context, data,resolver);

        this.context = context;
        this.selectedList = selectedList;



    }

    public interface SelectionListener {
        void onSelectedCountChanged(int count);

        void onSelectionChanged(List<Item> items);
    }

    @Override
    protected void bindItem(CommonViewHolder holder, final Item item, int position) {


        // Rows whose item has an empty name are not bound at all.
        if (!TextUtils.isEmpty(item.getName())) {
            final ImageView ivImg = holder.findView(R.id.iv_image);
            final ImageView checkBox = holder.findView(R.id.iv_selected);
            final View ivMask = holder.findView(R.id.mask);

            Glide.with(context).load(item.getName()).into(ivImg);

            checkBox.setOnClickListener(v -> {
                if (item.isEnabled()) {
                    item.setEnabled(false);
                    // Removal relies on Item equality to find the entry in the shared list.
                    selectedList.remove(item);
                    checkBox.setSelected(false);
                    ivMask.setVisibility(View.GONE);
                } else {
                    // At the cap, a tap on an unselected image changes nothing, yet the listener
                    // below is still called with the unchanged list.
                    if (selectedList.size() < ImageActivity.maxSelectCount) {
                        item.setEnabled(true);
                        selectedList.add(item);
                        checkBox.setSelected(true);
                        ivMask.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);
                    }
                }
                if (listener != null){
                    listener.onSelectedCountChanged(selectedList.size());
                    listener.onSelectionChanged(selectedList);
                }

            });

            // Check and mask state are restored from the flag on every bind, because holders are
            // reused for other items.
            checkBox.setSelected(item.isEnabled());
            ivMask.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);


        }
        
    }
}
