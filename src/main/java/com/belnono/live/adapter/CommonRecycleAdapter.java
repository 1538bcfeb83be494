/*
 * Generic base adapter that holds a list of items and leaves filling each row to subclasses
 * through bindItem. It runs in one of two modes: one fixed layout for all rows, or a
 * LayoutResolver that maps each item to a layout resource that also serves as its view type. Rows
 * use CommonViewHolder so subclasses can look up child views by id, and an optional listener is
 * told the tapped position.
 */
package com.belnono.live.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class CommonRecycleAdapter<T> extends RecyclerView.Adapter<CommonViewHolder> {

    /**
     * The fixed layout to inflate. It is -1 when a resolver is given, and in that mode it is
     * overwritten with the requested view type on each create.
     */
    private int layoutRes;
    private LayoutInflater inflater;
    private LayoutResolver viewTypeResolver;
    private List<T> data;
    private ItemClickListener itemClickListener;


    public CommonRecycleAdapter(Context context, List<T> data, int layoutRes) {
        this.data = data;
        this.layoutRes = layoutRes;
        inflater = LayoutInflater.from(context);

    }

    public CommonRecycleAdapter(Context context, List<T> data, LayoutResolver viewTypeResolver) {
        // The -1 is never inflated, because onCreateViewHolder replaces layoutRes whenever
        // viewTypeResolver is set.
        this(context, data, -1);
        this.viewTypeResolver = viewTypeResolver;


    }

    @Override
    public void onBindViewHolder(@NonNull CommonViewHolder holder, int position) {
        bindItem(holder, data.get(position), position);
        // A handler is only attached when a listener is already set at bind time, and it reports
        // the position captured at this bind.
        if (itemClickListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(position);
                }
            });
        }
    }

    protected abstract void bindItem(CommonViewHolder holder, T item, int position);


    @Override
    public int getItemCount() {
        // data must not be null, since its size is read directly.
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getItemViewType(int position) {
        if (viewTypeResolver != null) {
            // The layout id doubles as the view type, so items with the same layout share recycled
            // holders.
            return viewTypeResolver.resolveLayout(data.get(position));
        } else {
            // Without a resolver the library default of 0 is used for every row, so all rows
            // inflate layoutRes.
            return super.getItemViewType(position);
        }
    }

    @NonNull
    @Override
    public CommonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With a view type resolver, the view type is the layout resource to inflate
        if (viewTypeResolver != null) {
            layoutRes = viewType;
        }
        View view = inflater.inflate(layoutRes, parent, false);


        return new CommonViewHolder(view);
    }

    public void setItemClickListener(ItemClickListener listener){
        this.itemClickListener = listener;
    }
}
