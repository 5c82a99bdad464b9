/*
 * Shows a payment confirmation for paying a PayData order with platform coins, and starts the
 * payment when the user confirms. showPayDialog logs a show event and replaces any earlier dialog.
 * It then fills in the cash amount and a confirm button labelled with the coin amount. The confirm
 * button calls startPay with agreement true and type "PAY_PC". startPay closes the dialog, logs a
 * start event and passes the order to AccountAliasService.pay.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.EventData;
import com.jxywl.sdk.bean.PayData;
import com.jxywl.sdk.util.ClickUtils;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ResourceUtil;

import api.AccountAliasService;
import base.CustomDialog;

import java.math.BigDecimal;

/**
 * 平台币支付
 */
public class CoinPayDialog {
    public CustomDialog dialog;

    public void showPayDialog(PayData data) {
        EventData.EventsBean eventsBean = new EventData.EventsBean();
        eventsBean.event = "app_pay_window_show";
        eventsBean.properties.put("goods_name", data.goodsName);
        eventsBean.properties.put("goods", data.goodsId);
        eventsBean.properties.put("amount", data.getAmountDouble());
        MMKVUtils.saveEventData(eventsBean);

        Activity mActivity = AwSDK.mActivity;
        dismiss();

        // The dialog is 340 wide in landscape and 320 otherwise; the close icon only dismisses,
        // and the confirm button goes to startPay.
        dialog = new CustomDialog.Builder(mActivity, "aw_dialog_coin_pay", CoinPayDialog.class.getName()).setWidth(Constants.IS_LANDSCAPE ? 340 : 320).setOnClickListener(ResourceUtil.getId(mActivity, "iv_close"), v -> dismiss()).setOnClickListener(ResourceUtil.getId(mActivity, "bt_gopay"), v -> startPay(data, true, "PAY_PC")).build();

        dialog.show();

        // Back is consumed, so the dialog ends only through the close icon or the confirm button.
        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        TextView tvCashNum = dialog.findViewById(ResourceUtil.getId(mActivity, "tv_cash_num"));
        Button btGopay = dialog.findViewById(ResourceUtil.getId(mActivity, "bt_gopay"));

        tvCashNum.setText("￥" + data.amount);

        // The coin figure is amount × 10, passed through BigDecimal to drop trailing zeros: "6"
        // gives 60.0, shown as "60", and "0.5" gives 5.0, shown as "5". data.amount must parse as
        // a double.
        btGopay.setText(String.format("确认支付（%si币）", BigDecimal.valueOf(Double.parseDouble(data.amount) * 10).stripTrailingZeros().toPlainString()));
    }

    /**
     * Returns with nothing done when agreement is false.
     */
    public void startPay(PayData data, boolean agreement, String payType) {
        if (!agreement) {
            return;
        }

        // Rapid repeat taps are dropped before the dialog closes, so a double tap cannot start two
        // payments.
        if (ClickUtils.isFastClick()) {
            return;
        }
        // Closes the dialog before logging and calling pay, so the confirmation is gone while the
        // payment proceeds.
        dismiss();
        EventData.EventsBean eventsBean = new EventData.EventsBean();
        eventsBean.event = "app_pay_start";
        eventsBean.properties.put("goods_name", data.goodsName);
        eventsBean.properties.put("goods", data.goodsId);
        eventsBean.properties.put("amount", data.getAmountDouble());
        eventsBean.properties.put("pay_type", "平台币");
        MMKVUtils.saveEventData(eventsBean);

        AccountAliasService.pay(payType, data);
    }

    public final void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
