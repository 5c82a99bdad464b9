/*
 * Shows customer service contacts taken from Constants.KEFU_BEAN. showServiceDialog records an
 * app_contact_service event and toasts and stops if no contact data is loaded. Otherwise it builds
 * the dialog, fills the qq, weixin and phone rows, and hides any row whose value is empty. Tapping
 * the qq number opens contact_kefu in a browser, and tapping the phone number opens the dialer.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.SdkConfigBean;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;

import base.CustomDialog;

public class ContactServiceDialog {
    public CustomDialog dialog;

    public void showServiceDialog(final Activity activity) {
        MMKVUtils.saveEventData("app_contact_service");
        dismissDialog();
        SdkConfigBean.DataBean.KefuBean kefuBean = Constants.KEFU_BEAN;
        // Checked before building, so missing contact data never shows an empty dialog; the event
        // above is still recorded.
        if (kefuBean == null) {
            ToastUtil.toast(ResourceUtil.getString("aw_not_has_server_msg"));
            return;
        }
        dialog = new CustomDialog.Builder(activity, "aw_dialog_service", ContactServiceDialog.class.getName())
                .setWidth(320)
                .setOnClickListener(ResourceUtil.getId(activity, "iv_back"), v -> dismissDialog())
                .setOnClickListener(ResourceUtil.getId(activity, "tv_qq_number"), v -> {
                    // Reads Constants.KEFU_BEAN at click time rather than the kefuBean captured
                    // above, and opens contact_kefu, not the qq value shown in the row.
                    String qqNumber = Constants.KEFU_BEAN.contact_kefu;
                    if (Kits.Empty.check(qqNumber)) {
                        return;
                    }
                    Kits.App.openBrowser(activity, qqNumber);
                }).setOnClickListener(ResourceUtil.getId(activity, "tv_phone_number"), v -> {
                    String phone = Constants.KEFU_BEAN.phone;
                    if (Kits.Empty.check(phone)) {
                        return;
                    }
                    // ACTION_DIAL only fills the number into the dialer; the user still places the
                    // call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                    activity.startActivity(intent);
                })
                .build();
        dialog.show();

        RelativeLayout qq = dialog.findViewById(ResourceUtil.getId(activity, "qq"));
        RelativeLayout wx = dialog.findViewById(ResourceUtil.getId(activity, "wx"));
        RelativeLayout phone = dialog.findViewById(ResourceUtil.getId(activity, "phone"));
        TextView tvQq = dialog.findViewById(ResourceUtil.getId(activity, "tv_qq_number"));
        TextView tvWx = dialog.findViewById(ResourceUtil.getId(activity, "tv_wx_number"));
        TextView tvPhone = dialog.findViewById(ResourceUtil.getId(activity, "tv_phone_number"));

        tvQq.setText(kefuBean.qq);
        tvWx.setText(kefuBean.weixin);
        tvPhone.setText(kefuBean.phone);

        // Text is set before these checks, so a hidden row simply holds the empty value.
        if (Kits.Empty.check(kefuBean.qq)) {
            qq.setVisibility(View.GONE);
        }
        if (Kits.Empty.check(kefuBean.weixin)) {
            wx.setVisibility(View.GONE);
        }
        if (Kits.Empty.check(kefuBean.phone)) {
            phone.setVisibility(View.GONE);
        }
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
