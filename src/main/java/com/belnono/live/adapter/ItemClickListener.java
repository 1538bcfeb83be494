package com.belnono.live.adapter;

/**
 * Receives the adapter position of an item that was clicked.
 */
public interface ItemClickListener {

    void onItemClick(int position);

}
