/*
 * Lays out login types from the layout aw_item_login_type. LoginTypeAdapter binds each icon, name
 * and a tap with tag 0, and this holder only passes its view to ItemHolder, which finds iv_icon
 * and tv_name.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Login types in a column: each icon beside its name.
 */
public class PortraitLoginAdapter extends LoginTypeAdapter<PortraitLoginAdapter.PortraitItemHolder> {

    public PortraitLoginAdapter(Context context) {
        super(context);
    }

    @Override
    public PortraitItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PortraitItemHolder(inflate("aw_item_login_type", parent));
    }

    public static class PortraitItemHolder extends LoginTypeAdapter.ItemHolder {

        public PortraitItemHolder(View itemView) {
            super(itemView);
        }
    }
}
