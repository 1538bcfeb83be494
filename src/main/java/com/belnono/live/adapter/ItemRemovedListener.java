package com.belnono.live.adapter;

/**
 * Receives the adapter position of an item that was removed.
 */
public interface ItemRemovedListener {

    void onItemRemoved(int position);

}
