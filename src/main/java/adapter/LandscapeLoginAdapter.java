/*
 * Lays out login types from the layout aw_item_login_type_horizontal. LoginTypeAdapter binds each
 * type's icon, name and tap, and this holder adds nothing to ItemHolder, so that layout must hold
 * iv_icon and tv_name.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Login types in a row: each icon above its name.
 */
public class LandscapeLoginAdapter extends LoginTypeAdapter<LandscapeLoginAdapter.LandscapeItemHolder> {

    public LandscapeLoginAdapter(Context context) {
        super(context);
    }

    @Override
    public LandscapeItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LandscapeItemHolder(inflate("aw_item_login_type_horizontal", parent));
    }

    public static class LandscapeItemHolder extends LoginTypeAdapter.ItemHolder {

        public LandscapeItemHolder(View itemView) {
            super(itemView);
        }
    }
}
