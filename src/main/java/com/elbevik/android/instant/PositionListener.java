package com.elbevik.android.instant;

/**
 * Receives the list position of each added or removed item.
 */
public interface PositionListener {
    void onItemAdded(int position);
    void onItemRemoved(int position);
}
