/*
 * Stacks a title bar above a list of folders that stays hidden until the title is tapped.
 * setImageFolders copies the given groups into the adapter's list and refreshes it. Tapping a row
 * sets the title to that group's description, hides the list and calls onFolderSelected. Tapping
 * the title while the list is open hides it and calls onDismiss instead. Rows are built in code
 * with the cover image as child 0 and the label as child 1, and onBindViewHolder reads them back
 * in that order.
 */
package com.belnono.live.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ItemGroup;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Folder chooser: a bar naming the current folder; tapping it opens the folder list (cover, name,
 * image count). Choosing a folder closes the list and reports it; closing reports onDismiss.
 */
public class ImageFolderView extends LinearLayout {

    public interface FolderSelectListener {
        void onFolderSelected(ImageFolderView imageFolderView, ItemGroup imageFolder);

        void onDismiss();
    }

    private final TextView title;
    private final RecyclerView list;
    /**
     * The list the adapter reads; only setImageFolders changes it.
     */
    private final List<ItemGroup> folders = new ArrayList<>();
    /**
     * May be null; both callback sites check it before calling.
     */
    private FolderSelectListener listener;

    public ImageFolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        title = new TextView(context);
        title.setText("全部照片 ▾");
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(0xCC000000);
        title.setPadding(dp(12), dp(10), dp(12), dp(10));
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        list = new RecyclerView(context);
        list.setBackgroundColor(Color.WHITE);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new FolderAdapter());
        list.setVisibility(GONE);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        title.setOnClickListener(v -> {
            // Toggles the list. Only this closing path reports onDismiss; picking a folder does
            // not.
            if (list.getVisibility() == VISIBLE) {
                dismiss();
            } else {
                list.setVisibility(VISIBLE);
            }
        });
    }

    public void setListener(FolderSelectListener listener) {
        this.listener = listener;
    }

    public void setImageFolders(List<ItemGroup> imageFolders) {
        folders.clear();
        // Copies the entries, so later changes to the caller's list don't show until this is
        // called again; the full refresh rebinds every row.
        folders.addAll(imageFolders);
        list.getAdapter().notifyDataSetChanged();
    }

    private void dismiss() {
        list.setVisibility(GONE);
        if (listener != null) listener.onDismiss();
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(6), dp(12), dp(6));
            row.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            ImageView cover = new ImageView(parent.getContext());
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(cover, new LayoutParams(dp(56), dp(56)));
            TextView name = new TextView(parent.getContext());
            name.setTextColor(Color.BLACK);
            name.setPadding(dp(12), 0, 0, 0);
            row.addView(name);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ItemGroup group = folders.get(position);
            LinearLayout row = (LinearLayout) holder.itemView;
            // The first item's name is the source Glide loads as the cover; an empty group starts
            // no load.
            if (!group.getItems().isEmpty()) {
                Glide.with(getContext()).load(group.getItems().get(0).getName()).into((ImageView) row.getChildAt(0));
            }
            ((TextView) row.getChildAt(1)).setText(group.getDescription() + " (" + group.getItems().size() + ")");
            // The listener is set again on each bind, so a recycled row always reports the group
            // it currently shows.
            row.setOnClickListener(v -> {
                title.setText(group.getDescription() + " ▾");
                list.setVisibility(GONE);
                if (listener != null) listener.onFolderSelected(ImageFolderView.this, group);
            });
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }
    }
}
