package adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jxywl.sdk.util.ResourceUtil;

import java.util.Locale;

/**
 * Login types: each shows its icon and its name; a tap reports the type. A type such as
 * LOGIN_USER takes its icon and name from the drawable and string aw_item_login_user.
 */
public abstract class LoginTypeAdapter<VH extends LoginTypeAdapter.ItemHolder> extends RecyclerAdapter<String, VH> {

    public LoginTypeAdapter(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        String name = "aw_item_" + data.get(position).toLowerCase(Locale.ROOT);
        holder.iconView.setImageResource(ResourceUtil.getDrawableId(context, name));
        holder.nameText.setText(ResourceUtil.getStringId(context, name));
        onClick(holder.itemView, position, 0, holder);
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final TextView nameText;

        public ItemHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(ResourceUtil.getId(itemView.getContext(), "iv_icon"));
            nameText = itemView.findViewById(ResourceUtil.getId(itemView.getContext(), "tv_name"));
        }
    }
}
