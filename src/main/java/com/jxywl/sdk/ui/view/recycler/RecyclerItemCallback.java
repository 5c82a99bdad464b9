package com.jxywl.sdk.ui.view.recycler;

/**
 * Hears a tap on a list item. {@code tag} tells which part of the item was tapped; each adapter
 * names its tags.
 */
public abstract class RecyclerItemCallback<T, VH> {

    public void onItemClick(int position, T model, int tag, VH holder) {
    }
}
