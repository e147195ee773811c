package com.veldavan.face.api;

/**
 * A wish screen's countdown of the item being recorded.
 */
public interface IDTWish {
    void onTimeChanged(int countdown, int total);
}
