/*
 * Shows each coupon held by RecyclerAdapter in a row inflated from the layout aw_item_coupon.
 * Binding fills the row and registers its tap, which RecyclerAdapter.onClick passes to the
 * callback given to setRecItemClick.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jxywl.sdk.bean.CouponBean;
import com.jxywl.sdk.util.ResourceUtil;

/**
 * The coupons: amount, name and whether it is the chosen one. A tap reports the coupon with tag 0.
 */
public class CouponAdapter extends RecyclerAdapter<CouponBean.DataBean, CouponAdapter.ViewHolder> {

    public CouponAdapter(Context context) {
        super(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflate("aw_item_coupon", parent));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CouponBean.DataBean model = data.get(position);
        holder.reduceText.setText("￥" + model.reduce);
        holder.nameText.setText(model.name);
        // Only an isSelect of 1 checks the box, and 0 or any other value clears it, so a recycled
        // row never keeps an earlier check.
        holder.selectBox.setChecked(model.isSelect == 1);
        // The listener captures this position and item when the row is bound. setData and
        // removeElement call notifyDataSetChanged, which rebinds the rows so the captured values
        // stay current.
        onClick(holder.itemView, position, 0, holder);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView reduceText;
        public final TextView nameText;
        public final CheckBox selectBox;

        public ViewHolder(View itemView) {
            super(itemView);
            reduceText = itemView.findViewById(ResourceUtil.getId(itemView.getContext(), "tv_reduce"));
            nameText = itemView.findViewById(ResourceUtil.getId(itemView.getContext(), "tv_name"));
            selectBox = itemView.findViewById(ResourceUtil.getId(itemView.getContext(), "cb_select"));
        }
    }
}
