package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jxywl.sdk.util.ResourceUtil;

import java.util.Locale;

/**
 * A row of login types: each shows its icon above its name; a tap reports the type.
 * A type such as LOGIN_USER takes its icon and name from the drawable and string aw_item_login_user.
 */
public class LandscapeLoginAdapter extends RecyclerAdapter<String, LandscapeLoginAdapter.LandscapeItemHolder> {

    public LandscapeLoginAdapter(Context context) {
        super(context);
    }

    @Override
    public LandscapeItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LandscapeItemHolder(inflate("aw_item_login_type_horizontal", parent));
    }

    @Override
    public void onBindViewHolder(LandscapeItemHolder holder, int position) {
        String name = "aw_item_" + data.get(position).toLowerCase(Locale.ROOT);
        holder.iconView.setImageResource(ResourceUtil.getDrawableId(context, name));
        holder.nameText.setText(ResourceUtil.getStringId(context, name));
        onClick(holder.itemView, position, 0, holder);
    }

    public static class LandscapeItemHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final TextView nameText;

        public LandscapeItemHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(ResourceUtil.getId(itemView.getContext(), "iv_icon"));
            nameText = itemView.findViewById(ResourceUtil.getId(itemView.getContext(), "tv_name"));
        }
    }
}
