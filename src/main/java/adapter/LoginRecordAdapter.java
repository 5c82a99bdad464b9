/*
 * Lists the saved accounts by show_account in rows inflated from aw_item_login_record. Each row
 * registers two taps, and both reach the callback through RecyclerAdapter.onClick, told apart by
 * their tag.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.util.ResourceUtil;

/**
 * The saved accounts: a tap on a row selects it, a tap on its delete icon deletes it.
 */
public class LoginRecordAdapter extends RecyclerAdapter<LoginResultBean.DataBean, LoginRecordAdapter.LoginRecordHolder> {
    /**
     * Both tags come with the same position and item, so the tag alone tells a select from a
     * delete.
     */
    public static final int ITEM_SELECT = 0;
    public static final int ITEM_DELETE = 1;

    public LoginRecordAdapter(Context context) {
        super(context);
    }

    @Override
    public LoginRecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LoginRecordHolder(inflate("aw_item_login_record", parent));
    }

    @Override
    public void onBindViewHolder(LoginRecordHolder holder, int position) {
        holder.accountText.setText(data.get(position).show_account);
        onClick(holder.itemView, position, ITEM_SELECT, holder);
        // A delete handler can call removeElement, which redraws every row. Rebinding gives each
        // listener the shifted positions, so a later tap does not report a removed or moved item.
        onClick(holder.deleteIcon, position, ITEM_DELETE, holder);
    }

    public static class LoginRecordHolder extends RecyclerView.ViewHolder {
        public final TextView accountText;
        public final ImageView deleteIcon;

        public LoginRecordHolder(View itemView) {
            super(itemView);
            accountText = itemView.findViewById(ResourceUtil.getId(itemView.getContext(), "tv_account"));
            deleteIcon = itemView.findViewById(ResourceUtil.getId(itemView.getContext(), "iv_delete"));
        }
    }
}
