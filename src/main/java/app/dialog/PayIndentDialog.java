/*
 * Asks the player after a payment whether it went through, then checks the order with the server
 * either way. showPayQueryDialog builds a dialog whose two buttons both feed reportPayResult,
 * which logs a user event, closes the dialog and picks a toast from the order status. Any
 * dismissal fires the pay-finish notifier. queryPendingIndent needs no dialog: it re-checks one
 * saved pending order and keeps a retry count in storage, so an unresolved order is eventually
 * dropped.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.AwSDKNotifier;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.EventData;
import com.jxywl.sdk.bean.IndentStatusBean;
import com.jxywl.sdk.bean.PayData;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ProgressDialogUtil;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;

import java.util.Map;

import api.AccountAliasService;
import base.CustomDialog;
import base.ResultCallback;
import net.ApiError;
import report.BuildInfo;

public class PayIndentDialog {

  public final Activity activity;
  public CustomDialog dialog;

  public PayIndentDialog() {
    activity = AwSDK.mActivity;
  }

  public void showPayQueryDialog(final PayData payData) {
    dismissDialog();
    // With no stored token no dialog appears, so the pay-finish notifier set up below is not fired
    // either.
    if (Kits.Empty.check(MMKVUtils.getToken())) {
      return;
    }
    dialog = new CustomDialog.Builder(activity, "aw_dialog_query_pay_indent", PayIndentDialog.class.getName())
      .setWidth(320)
      .setOnClickListener(ResourceUtil.getId(activity, "tv_cancel"), view -> reportPayResult(payData, false))
      .setOnClickListener(ResourceUtil.getId(activity, "tv_confirm"), view -> reportPayResult(payData, true))
      .build();
    dialog.show();
    // Returning true for the back key consumes it, so the player has to press one of the two
    // buttons.
    dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
    // Runs on every dismissal, including the one inside reportPayResult, so the game hears that
    // the pay flow ended whichever button was pressed.
    dialog.setOnDismissListener(dialog -> {
      LogTool.e("AwSDK.mPayFinishListener==" + AwSDK.mPayFinishListener);
      AwSDKNotifier.payFinishListener();
    });
    ImageView iv_logo = dialog.findViewById(ResourceUtil.getId(activity, "iv_logo"));
    if (Kits.Empty.check(Constants.LOGO_RES)) {
      iv_logo.setVisibility(View.GONE);
    } else {
      iv_logo.setImageDrawable(ContextCompat.getDrawable(activity, ResourceUtil.getDrawableId(activity, Constants.LOGO_RES)));
    }
  }

  /**
   * Reads the saved pending order, if any, and asks the server for its status. A non-zero status
   * reports the payment as successful; status 0, missing data or a request error only bump the
   * retry count.
   */
  public static void queryPendingIndent() {
    final PayData payData = MMKVUtils.getPayIndent();
    if (payData == null) {
      return;
    }
    AccountAliasService.queryIndentStatus(payData.getSdkOrderNum(), new ResultCallback<IndentStatusBean>() {
      @Override
      public void onSuccess(IndentStatusBean bean) {
        IndentStatusBean.DataBean dataBean = bean.data;
        if (dataBean == null || dataBean.status == 0) {
          countQuery(payData);
        } else {
          BuildInfo.reportPaySuccess(payData);
        }
      }

      @Override
      public void onError(ApiError error) {
        countQuery(payData);
      }

      // Counts unresolved checks on the saved order. Trace: a stored count of 0 becomes 1, then 2,
      // then 3; on the fourth unresolved check the count is already 3, so the saved order is
      // cleared instead.
      public void countQuery(PayData payData) {
        if (payData == null) {
          return;
        }
        int num = payData.getQueryNum();
        if (num >= 3) {
          MMKVUtils.savePayIndent(null);
          return;
        }
        payData.setQueryNum(++num);
        MMKVUtils.savePayIndent(payData);
      }
    });
  }

  public void reportPayResult(PayData payData, boolean paySuccess) {
    EventData.EventsBean eventsBean = new EventData.EventsBean();
    eventsBean.event = paySuccess ? "app_pay_user_ok" : "app_pay_user_cancel";
    Map<String, Object> properties = eventsBean.properties;
    properties.put("goods_name", payData.goodsName);
    properties.put("goods", payData.goodsId);
    properties.put("amount", payData.getAmountDouble());
    // Any pay type other than PAY_WEIXIN gets the Alipay label.
    properties.put("pay_type", payData.getPayType().equals("PAY_WEIXIN") ? "微信" : "支付宝");
    MMKVUtils.saveEventData(eventsBean);

    dismissDialog();
    // The progress indicator appears only when the player says they paid; a cancel checks quietly.
    if (paySuccess) {
      ProgressDialogUtil.getInstance().show(activity);
    }
    AccountAliasService.queryIndentStatus(payData.getSdkOrderNum(), new ResultCallback<IndentStatusBean>() {
      @Override
      public void onSuccess(IndentStatusBean bean) {
        super.onSuccess(bean);
        IndentStatusBean.DataBean dataBean = bean.data;
        // A pending order gives a failure toast only if the player said they paid, while a
        // non-zero status shows the success toast after either button.
        if (dataBean == null || dataBean.status == 0) {
          if (paySuccess) {
            ToastUtil.toast(ResourceUtil.getString("aw_pay_fail"));
          }
        } else {
          // 充值到账
          ToastUtil.toast(ResourceUtil.getString("aw_pay_success"));
        }
      }

      @Override
      public void onError(ApiError error) {
        if (paySuccess) {
          super.onError(error);
        }
      }
    });
  }

  public final void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
