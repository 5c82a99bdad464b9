/*
 * Shows a list of coupons and reports the user's choice to a CouponSelectListener. showDialog
 * builds the dialog and, through setupList, the list and its adapter. setCoupons fills that
 * adapter later, so it has no effect before showDialog. couponModel holds the current choice and
 * is shared by the item tap, the "no coupon" row and checkbox, and the close icon. Each of these
 * paths reports to the listener and then dismisses the dialog.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.CheckBox;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.CouponBean;
import com.jxywl.sdk.ui.view.recycler.RecyclerItemCallback;
import com.jxywl.sdk.util.ProgressDialogUtil;
import com.jxywl.sdk.util.ResourceUtil;

import adapter.CouponAdapter;
import base.CustomDialog;

public class CouponDialog {

    public CouponAdapter adapter;
    public CustomDialog dialog;
    /**
     * From this class the second argument is always null. The label is empty except when the user
     * picks "no coupon", which passes a null coupon.
     */
    public interface CouponSelectListener {
        void onSelect(CouponBean.DataBean data, CouponBean couponBean, String label);
    }

    public CouponSelectListener listener;
    /**
     * The current choice. It is set by an item tap or by setCoupons from the server's isSelect
     * flag, and cleared by selectNoUse.
     */
    public CouponBean.DataBean couponModel;
    public CheckBox cbNoUseCrash;

    public void showDialog(final Activity activity) {
        dismiss();

        // Closing re-reports the current couponModel, which may be null, so the listener gets the
        // unchanged choice before the dialog goes.
        dialog = new CustomDialog.Builder(activity, "aw_dialog_use_crash", CouponDialog.class.getName()).setWidth(Constants.IS_LANDSCAPE ? 400 : 340).setOnClickListener(ResourceUtil.getId(activity, "iv_close"), view -> {
            if (listener != null) {
                listener.onSelect(couponModel, null, "");
            }
            dismiss();
        }).setOnClickListener(ResourceUtil.getId(activity, "rl_no_use_crash"), view -> selectNoUse()).setOnClickListener(ResourceUtil.getId(activity, "no_use_crash"), view -> selectNoUse()).build();

        dialog.show();

        cbNoUseCrash = dialog.findViewById(ResourceUtil.getId(activity, "no_use_crash"));

        // Back is consumed, so the user must pick a coupon, pick "no coupon" or use the close
        // icon.
        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        setupList(activity);
    }

    public final void setupList(Activity activity) {
        RecyclerView recyclerView = dialog.findViewById(ResourceUtil.getId(activity, "recyclerView"));
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new CouponAdapter(activity);
        adapter.setRecItemClick(new RecyclerItemCallback<CouponBean.DataBean, CouponAdapter.ViewHolder>() {
            @Override
            public void onItemClick(int position, CouponBean.DataBean model, int tag, CouponAdapter.ViewHolder holder) {
                super.onItemClick(position, model, tag, holder);
                // Without a listener, a tap on an item does nothing and the dialog stays open.
                if (listener != null) {
                    couponModel = model;
                    listener.onSelect(model, null, "");
                    cbNoUseCrash.setSelected(false);
                    dismiss();
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    public final void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Ignored until setupList has created the adapter, and when the response or its list is null.
     * In that case the progress dialog is also left open.
     */
    public void setCoupons(CouponBean couponBean) {
        if (adapter != null && couponBean != null && couponBean.data != null) {
            ProgressDialogUtil.getInstance().close();
            adapter.setData(couponBean.data);
            boolean noSelect = true;
            // If several items have isSelect 1, the last one wins. With flags [0, 1, 1],
            // couponModel ends as the third item.
            for (CouponBean.DataBean model : couponBean.data) {
                if (model.isSelect == 1) {
                    noSelect = false;
                    couponModel = model;
                }
            }
            // The "no coupon" checkbox is marked only when no item came preselected.
            cbNoUseCrash.setSelected(noSelect);
        }
    }

    /**
     * Clears every isSelect flag and redraws the list so no coupon appears chosen, then reports
     * null with the "no coupon" label. The dialog closes even when no listener is set.
     */
    public final void selectNoUse() {
        if (listener != null) {
            // 刷新列表
            if (adapter.getDataSource() != null) {
                for (CouponBean.DataBean model : adapter.getDataSource()) {
                    model.isSelect = 0;
                }
                adapter.notifyDataSetChanged();
            }
            couponModel = null;
            cbNoUseCrash.setSelected(true);
            listener.onSelect(null, null, "不使用代金券 >");
        }
        dismiss();
    }

    public void setListener(CouponSelectListener listener) {
        this.listener = listener;
    }
}
