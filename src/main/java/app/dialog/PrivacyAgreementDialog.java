/*
 * Shows the first-launch privacy agreement with reject and agree buttons, built on the main looper
 * via show(). The hint text gets three clickable, underlined, theme-coloured spans that open the
 * children's privacy, service agreement and privacy URLs. Reject notifies AwSDKNotifier, records
 * an event and exits after a delay. Agree saves the config, records an event and starts the
 * permission request with a hint popup. Each event is stored only when MMKVUtils.isNeedReport
 * allows it, and is then uploaded straight away.
 */
package app.dialog;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import base.CustomDialog;
import api.AccountAliasService;

import com.jxywl.sdk.AwSDKNotifier;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.EventData;
import com.jxywl.sdk.bean.SdkConfigBean;
import com.jxywl.sdk.util.DensityUtil;
import com.jxywl.sdk.util.DeviceUtil;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.MainLooper;
import com.jxywl.sdk.util.PermissionsUtil;
import com.jxywl.sdk.util.ResourceUtil;

/**
 * 首次启动时的隐私协议弹窗
 */
public class PrivacyAgreementDialog {
    public CustomDialog dialog;

    public static void show(Activity activity, SdkConfigBean.DataBean dataBean) {
        MainLooper.getInstance().post(() -> new PrivacyAgreementDialog().showPrivacyDialog(activity, dataBean));
    }

    public final void showPrivacyDialog(Activity activity, SdkConfigBean.DataBean dataBean) {
        dismissDialog();
        // The show event is recorded before the dialog is built.
        reportEvent(dataBean, "app_show_agreement_privacy");
        dialog = new CustomDialog.Builder(activity, "aw_dialog_first_start", PrivacyAgreementDialog.class.getName())
                .setWidth(320)
                .setOnClickListener(ResourceUtil.getId(activity, "tv_reject"), view -> {
                    //拒绝退出游戏
                    AwSDKNotifier.notifyAwPrivacy(false);
                    // Reject turns debug logging on, records the event and schedules the exit 2000
                    // ms later; the dialog is not dismissed in between.
                    LogTool.isDebug = true;
                    reportEvent(dataBean, "app_agreement_privacy_click_reject");
                    MainLooper.getInstance().postDelayed(()->System.exit(0),2000);
                })
                .setOnClickListener(ResourceUtil.getId(activity, "tv_agree"), view -> {
                    dismissDialog();
                    // The config is saved only on agree.
                    MMKVUtils.saveSdkConfig(dataBean);
                    reportEvent(dataBean, "app_agreement_privacy_click_agree");
                    // showPermissionHint runs first as an argument, so the popup is already
                    // showing when initPermission receives it.
                    PermissionsUtil.initPermission(activity,showPermissionHint(activity,view));
                })
                .build();
        dialog.show();
        // Back is swallowed; the dialog closes only through its buttons.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        TextView tv_hint = dialog.findViewById(ResourceUtil.getId(activity, "tv_hint"));
        String hint = tv_hint.getText().toString();
        // 三段链接文字在提示中依次排列，彼此隔一个字符
        int index1 = hint.indexOf(activity.getString(ResourceUtil.getStringId(activity, "aw_child_privacy_agreement")));
        // Span lengths are fixed at 8, 6 and 6 characters with one-character gaps. If index1 is
        // 10, the ranges are 10–18, 19–25 and 26–32, each end exclusive.
        int lastIndex1 = index1 + 8;
        int index2 = lastIndex1 + 1;
        int lastIndex2 = index2 + 6;
        int index3 = lastIndex2 + 1;
        int lastIndex3 = index3 + 6;
        SpannableString spannableString = new SpannableString(hint);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                Kits.App.openBrowser(activity, Constants.CHILDREN_URL);
            }
        }, index1, lastIndex1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                Kits.App.openBrowser(activity, Constants.AGREEMENT_URL);
            }
        }, index2, lastIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View v) {
                Kits.App.openBrowser(activity, Constants.PRIVACY_URL);
            }
        }, index3, lastIndex3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Each range gets a click span, an underline and the theme colour.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps each span from spreading to text inserted at its edges.
        spannableString.setSpan(new UnderlineSpan(), index1, lastIndex1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), index2, lastIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), index3, lastIndex3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int color = ContextCompat.getColor(activity, ResourceUtil.getColorId(activity, "aw_theme_color"));
        spannableString.setSpan(new ForegroundColorSpan(color), index1, lastIndex1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(color), index2, lastIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(color), index3, lastIndex3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_hint.setMovementMethod(LinkMovementMethod.getInstance()); // 使链接可点击
        tv_hint.setText(spannableString);

    }

    public final void reportEvent(SdkConfigBean.DataBean dataBean, String event) {
        // The event is stored and uploaded only when MMKVUtils.isNeedReport allows this name;
        // otherwise nothing happens.
        if (MMKVUtils.isNeedReport(event)) {
            EventData.EventsBean eventsBean = new EventData.EventsBean();
            eventsBean.event = event;
            eventsBean.properties.put("mac", DeviceUtil.getMac());
            MMKVUtils.saveEventData(eventsBean);
            //立即上报
            AccountAliasService.uploadEvents(dataBean);
        }
    }

    public void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Inflates the hint layout into a focusable PopupWindow 350 dp wide and shows it below v,
     * offset by x and raised 50 px. x is half the width left over beside the popup. On a 1080-px
     * screen where dp2px(350) returns 1050, x = 15, measured from the anchor's left edge.
     */
    public final PopupWindow showPermissionHint(Activity activity, final View v) {
        final View view = activity.getLayoutInflater().inflate(ResourceUtil.getLayoutId(activity, "aw_dialog_permission_hint"), null);
        PopupWindow popupWindow = new PopupWindow(view, DensityUtil.dp2px(350), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels; // 获取屏幕的宽度
        int popupWidth = DensityUtil.dp2px(350); // 获取PopupWindow的宽度
        int x = (screenWidth - popupWidth) / 2;
        popupWindow.showAsDropDown(v,x, -50);
        // Outside touches are set not to dismiss the popup, which is then returned to
        // PermissionsUtil.
        popupWindow.setOutsideTouchable(false);
        return popupWindow;
    }

}
