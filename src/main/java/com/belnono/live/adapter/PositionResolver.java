package com.belnono.live.adapter;

/**
 * Maps an item of type T to an adapter position.
 */
public interface PositionResolver<T> {

    int resolvePosition(T t);

}
