/*
 * Image picker adapter like ImageAdapter, but it allows only one selection at a time. The item's
 * enabled flag and the shared selectedList are updated together on each tap of the check box, and
 * the optional listener then gets the size and contents of that list.
 */
package com.belnono.live.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import app.model.Item;

import com.belnono.live.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class ImageOneAdapter extends CommonRecycleAdapter<Item>{
    private Context context;
    private List<Item> selectedList;
    private SelectionListener listener;


    /**
     * selectedList is shared with the caller by reference. Only items with their enabled flag set
     * appear selected when bound.
     */
    public ImageOneAdapter(Context context, List<Item> data, List<Item> selectedList, LayoutResolver resolver) {
        super(context, data,resolver);

        this.context = context;
        this.selectedList = selectedList;
    }

    public void setSelectImageCountListener(SelectionListener listener){
        this.listener = listener;
    }

    public interface SelectionListener{
        void onSelectedCountChanged(int count);
        void onSelectionChanged(List<Item> items);
    }



    @Override
    protected void bindItem(CommonViewHolder holder, final Item item, int position) {
        if (!TextUtils.isEmpty(item.getName())) {
            final ImageView ivImg = holder.findView(R.id.iv_image);
            final ImageView checkBox = holder.findView(R.id.iv_selected);
            final View ivMask = holder.findView(R.id.mask);

            Glide.with(context).load(item.getName()).into(ivImg);

            checkBox.setOnClickListener(v -> {
                // Tapping a selected image clears both its flag and its list entry, which frees
                // the single slot.
                if (item.isEnabled()) {
                    item.setEnabled(false);
                    selectedList.remove(item);
                    checkBox.setSelected(false);
                    ivMask.setVisibility(View.GONE);
                } else {
                    // Only a single image may be selected
                    if (selectedList.size() < 1) {
                        item.setEnabled(true);
                        selectedList.add(item);
                        checkBox.setSelected(true);
                        ivMask.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);
                    }
                }
                // The listener is called after every tap, including a refused one while another
                // image is selected, so a count of 1 can arrive unchanged.
                if (listener != null){
                    listener.onSelectedCountChanged(selectedList.size());
                    listener.onSelectionChanged(selectedList);
                }

            });

            // Selection is redrawn from the flag on each bind, because recycled holders may show
            // another item's state.
            checkBox.setSelected(item.isEnabled());
            ivMask.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);
        }
    }
}
