package com.belnono.live.adapter;

/**
 * Maps an item of type T to the layout resource its row is inflated from.
 */
public interface LayoutResolver<T> {

    int resolveLayout(T item);

}
