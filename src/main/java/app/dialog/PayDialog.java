/*
 * Builds and runs the payment-method dialog for one order. showPayDialog logs a show event and
 * builds the layout through CustomDialog.Builder with click and check handlers. After showing it,
 * it looks up the views, shows only the enabled payment rows, restores the last method and starts
 * balance and coupon loading. The three method handlers highlight one row and store the choice in
 * the static selectedPayType, which the pay button reads to call startPay for the two app payments
 * or open CoinPayDialog for coin payment. Balance arrives through setBalance and
 * updateBalanceText, coupon choices through couponListener, and startPay applies the coupon to the
 * order.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.CouponBean;
import com.jxywl.sdk.bean.EventData;
import com.jxywl.sdk.bean.PayData;
import com.jxywl.sdk.callback.RechargeCoinListener;
import com.jxywl.sdk.util.BigDecimalUtil;
import com.jxywl.sdk.util.ClickUtils;
import com.jxywl.sdk.util.DensityUtil;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;

import java.math.BigDecimal;
import java.util.List;

import recharge.RechargeCoinManager;
import api.AccountAliasService;
import base.CustomDialog;

public class PayDialog {

    /**
     * Row containers, looked up after the dialog is shown; the handlers swap their backgrounds so
     * only the chosen row uses the highlighted drawable.
     */
    public RelativeLayout wxLayout, alipayLayout, awCoinLayout;
    public CheckBox alipayCheckBox;
    public CheckBox wxCheckBox;
    public CheckBox awCoinCheckBox;
    public TextView balanceText;
    public TextView cannotUseCashText;
    public TextView cashCouponNumText;
    /**
     * Key of the coupon to send with the order; set by couponListener and cleared to an empty
     * string when no coupon applies.
     */
    public String selectedCouponKey;
    public CouponBean selectedCoupon;
    /**
     * Amount the chosen coupon takes off the price, parsed from the coupon's reduce string; 0
     * means no reduction in startPay.
     */
    public double couponReduce;
    /**
     * Created on the first coupon-row click and reused after that.
     */
    public CouponDialog couponDialog;
    public CouponDialog.CouponSelectListener couponListener;
    public RelativeLayout cashCouponLayout;

    /**
     * Builds, shows and wires a fresh dialog for the given order, replacing any dialog this
     * instance already holds.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showPayDialog(PayData data) {

        //---设备数据打点----
        EventData.EventsBean gameEventsBean = new EventData.EventsBean();
        // Records that the payment window was shown, with the goods name, id and amount, before
        // any UI work.
        gameEventsBean.event = "app_pay_window_show";
        gameEventsBean.properties.put("goods_name",data.goodsName);
        gameEventsBean.properties.put("goods",data.goodsId);
        gameEventsBean.properties.put("amount",data.getAmountDouble());
        MMKVUtils.saveEventData(gameEventsBean);
        //---------------------

        Activity context = AwSDK.mActivity;
        List<String> payTypeList = Constants.PAY_TYPE_LIST;
        // Closes a dialog this instance showed earlier, since the field is reassigned below.
        dismissDialog();
        //屏幕宽度
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Dialog width in dp is 80% of the screen width: a 400 dp wide screen gives 320.
        int width = DensityUtil.px2dip(metrics.widthPixels);
        width = (int) BigDecimalUtil.mul(width, 0.8d);

        // In landscape the width is fixed at 380 dp, whatever the screen size.
        if (Constants.IS_LANDSCAPE) width = 380;

        dialog = new CustomDialog.Builder(context, "aw_dialog_pay", PayDialog.class.getName())
                .setWidth(width)
                .setOnClickListener(ResourceUtil.getId(context, "iv_close"), v -> { //关闭支付弹窗
                    // Closing counts as a cancel: the event is logged and the pay listener, if
                    // set, gets the order number.
                    MMKVUtils.saveEventData("app_pay_window_close");
                    // 取消支付
                    if (AwSDK.mPayListener != null)
                        AwSDK.mPayListener.onCancel(data.orderNum);
                    dismissDialog();
                }).setOnClickListener(ResourceUtil.getId(context, "rl_cash_coupon"), v -> { // 展示代金券
                    // selectedCoupon is only set by couponListener once the coupon query returns,
                    // so before that, or with no coupons, the click shows a "no usable coupon"
                    // toast.
                    if (selectedCoupon == null) {
                        ToastUtil.toast("您当前没有可用代金劵哦");
                        return;
                    }
                    if (couponDialog == null) {
                        couponDialog = new CouponDialog();
                        couponDialog.setListener(couponListener);
                    }
                    // The dialog is shown first and then given the coupon list.
                    couponDialog.showDialog(context);
                    couponDialog.setCoupons(selectedCoupon);
                }).setOnClickListener(ResourceUtil.getId(context, "rl_alipay"), v -> { // 支付宝支付
                    alipayCheckBox.setSelected(true);
                    alipayLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button"));
                    wxLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button2"));
                    awCoinLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button2"));
                    // Choosing Alipay or WeChat shows the coupon row and hides the no-coupon note,
                    // because coupons apply to those methods.
                    selectedPayType = "PAY_ALIPAY";
                    wxCheckBox.setSelected(false);
                    awCoinCheckBox.setSelected(false);
                    cannotUseCashText.setVisibility(View.GONE);
                    cashCouponLayout.setVisibility(View.VISIBLE);
                }).setOnClickListener(ResourceUtil.getId(context, "rl_wx"), v -> { // 微信支付
                    wxCheckBox.setSelected(true);
                    wxLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button"));
                    alipayLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button2"));
                    awCoinLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button2"));
                    selectedPayType = "PAY_WEIXIN";
                    alipayCheckBox.setSelected(false);
                    awCoinCheckBox.setSelected(false);
                    cannotUseCashText.setVisibility(View.GONE);
                    cashCouponLayout.setVisibility(View.VISIBLE);
                }).setOnClickListener(ResourceUtil.getId(context, "rl_awcoin"), v -> { // aw币支付
                    wxCheckBox.setSelected(false);
                    alipayCheckBox.setSelected(false);
                    awCoinCheckBox.setSelected(true);
                    awCoinLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button"));
                    alipayLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button2"));
                    wxLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button2"));
                    // Coin payment hides the coupon row and shows the note that coupons can't be
                    // used.
                    cannotUseCashText.setVisibility(View.VISIBLE);
                    cashCouponLayout.setVisibility(View.GONE);
                    selectedPayType = "PAY_PC";
                    cannotUseCashText.setVisibility(View.VISIBLE);
                    cashCouponLayout.setVisibility(View.GONE);
                }).setOnClickListener(ResourceUtil.getId(context, "bt_gopay"), v -> { // 点击支付
                    // Without a stored method the user is asked to choose one first.
                    if (Kits.Empty.check(selectedPayType)) {
                        ToastUtil.toast("请选择充值方式");
                        return;
                    }
                    switch (selectedPayType) {
                        case "PAY_ALIPAY":
                            // startPay returns silently when the matching app is not installed.
                            startPay(data, Kits.Package.isAliPayInstalled(), "PAY_ALIPAY");
                            break;
                        case "PAY_WEIXIN":
                            startPay(data, Kits.Package.isWXInstalled(), "PAY_WEIXIN");
                            break;
                        case "PAY_PC":
                            // balanceInsufficient comes from setBalance or updateBalanceText; if
                            // the balance does not cover the order, the user is told to recharge
                            // and the service is flagged that a coin payment is pending.
                            if (!balanceInsufficient) new CoinPayDialog().showPayDialog(data);
                            else {
                                ToastUtil.toast("平台币余额不足，请先充值");
                                AccountAliasService.setCoinPayRequired(true);
                            }
                            break;
                        default:
                            ToastUtil.toast("请选择支付方式");
                    }
                }).setOnCheckedChangeListener(ResourceUtil.getId(context, "rb_alipay"), (buttonView, isChecked) -> { // 支付宝支付
                    alipayCheckBox.setSelected(true);
                    alipayLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button"));
                    wxLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button2"));
                    awCoinLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button2"));
                    selectedPayType = "PAY_ALIPAY";
                    wxCheckBox.setSelected(false);
                    awCoinCheckBox.setSelected(false);
                    cannotUseCashText.setVisibility(View.GONE);
                    cashCouponLayout.setVisibility(View.VISIBLE);

                }).setOnCheckedChangeListener(ResourceUtil.getId(context, "rb_wx"), new CompoundButton.OnCheckedChangeListener() { // 微信支付
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        wxCheckBox.setSelected(true);
                        wxLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button"));
                        alipayLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button2"));
                        awCoinLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button2"));
                        selectedPayType = "PAY_WEIXIN";
                        alipayCheckBox.setSelected(false);
                        awCoinCheckBox.setSelected(false);
                        cannotUseCashText.setVisibility(View.GONE);
                        cashCouponLayout.setVisibility(View.VISIBLE);
                    }
                }).setOnCheckedChangeListener(ResourceUtil.getId(context, "rb_awcoin"), new CompoundButton.OnCheckedChangeListener() { // aw币支付
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        wxCheckBox.setSelected(false);
                        alipayCheckBox.setSelected(false);
                        awCoinCheckBox.setSelected(true);
                        awCoinLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button"));
                        alipayLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button2"));
                        wxLayout.setBackgroundResource(ResourceUtil.getDrawableId(context,"aw_pay_dialog_item_button2"));
                        cannotUseCashText.setVisibility(View.VISIBLE);
                        cashCouponLayout.setVisibility(View.GONE);
                        selectedPayType = "PAY_PC";
                        cannotUseCashText.setVisibility(View.VISIBLE);
                        cashCouponLayout.setVisibility(View.GONE);
                    }
                }).build();
        //注册按键监听(返回键不取消)
        dialog.show();
        // The balance request starts before balanceText is looked up below.
        loadBalance(data);

        // Swallows the back key so the dialog can only be left through the close button or a
        // payment; other keys pass on.
        dialog.setOnKeyListener((dialog, keycode, event)->{
            if (keycode == KeyEvent.KEYCODE_BACK) {
                return true;
            } else { // 按下的如果不是back
                return false;
            }
        });
        wxLayout = dialog.findViewById(ResourceUtil.getId(context, "rl_wx"));
        alipayLayout = dialog.findViewById(ResourceUtil.getId(context, "rl_alipay"));
        awCoinLayout = dialog.findViewById(ResourceUtil.getId(context, "rl_awcoin"));
        // Rows start hidden unless listed; Alipay and WeChat rows appear when their type is in the
        // list, and the coin row appears only if the switch is 1 and the loop reaches an entry
        // other than PAY_ALIPAY.
        for (String payType : payTypeList) {
            if (payType.equals("PAY_ALIPAY")) {
                alipayLayout.setVisibility(View.VISIBLE);
                continue;
            }
            if (payType.equals("PAY_WEIXIN")) {
                wxLayout.setVisibility(View.VISIBLE);
            }
            if (PayConfig.awCoinSwitch == 1) {
                awCoinLayout.setVisibility(View.VISIBLE);
            }
        }

        alipayCheckBox = dialog.findViewById(ResourceUtil.getId(context, "rb_alipay"));
        wxCheckBox = dialog.findViewById(ResourceUtil.getId(context,"rb_wx"));
        awCoinCheckBox = dialog.findViewById(ResourceUtil.getId(context,"rb_awcoin"));
        cannotUseCashText = dialog.findViewById(ResourceUtil.getId(context, "can_not_use_cash"));
        cashCouponLayout = dialog.findViewById(ResourceUtil.getId(context, "rl_cash_coupon"));
        balanceText = dialog.findViewById(ResourceUtil.getId(context, "aw_coin_balance"));
        cashCouponNumText = dialog.findViewById(ResourceUtil.getId(context, "cash_coupon_num"));
        RelativeLayout payTipLayout = dialog.findViewById(ResourceUtil.getId(context, "pay_tip"));

        // Runs after the check boxes are found, since it calls setChecked on them.
        restoreSelection();

        //注册余额刷新监听
        RechargeCoinManager.register(new RechargeCoinListener() {
            @Override
            public void onSuccess() {
                updateBalanceText(data);
            }
        });
        RechargeCoinManager.register(new RechargeCoinListener() {
            @Override
            public void onSuccess() {
                updateBalanceText(data);
            }
        });

        //监听选择的代金劵
        couponListener = (dataBean, couponBean, msg) -> {
            if(dataBean != null) {
                cashCouponNumText.setText(String.format("-￥%s >", dataBean.reduce));
                cashCouponNumText.setTextColor(ContextCompat.getColor(context, ResourceUtil.getColorId(context, "aw_text_000000")));
                selectedCouponKey = dataBean.cdkey;
                couponReduce = Double.parseDouble(dataBean.reduce);
                // Marks the chosen entry so the coupon list can show it as selected.
                dataBean.isSelect = 1;
                if(couponBean != null)
                    this.selectedCoupon = couponBean;
                LogTool.d("代金券key：" + dataBean.cdkey);
            } else if(couponBean != null) {
                cashCouponNumText.setText(String.format("%s张可用 >", couponBean.data.size()));
                cashCouponNumText.setTextColor(ContextCompat.getColor(context, ResourceUtil.getColorId(context, "aw_theme_color")));
                selectedCoupon = couponBean;
            } else {
                if(!Kits.Empty.check(msg)){
                    cashCouponNumText.setText(msg);
                    cashCouponNumText.setTextColor(ContextCompat.getColor(context, ResourceUtil.getColorId(context, "aw_text_000000")));
                }
                selectedCouponKey = "";
                couponReduce = 0;
            }
        };
        // Coupons are only queried, and the tip shown, when the coupon switch is on; otherwise
        // selectedCoupon stays null.
        if(PayConfig.couponSwitch) {
            AccountAliasService.queryCoupons(data.amount, couponListener);
            payTipLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes this dialog to the service so the balance result can come back through setBalance.
     */
    public final void loadBalance(PayData data) {
        AccountAliasService.loadBalance(data, this);
    }

    /**
     * Reselects the method stored in the static field from an earlier dialog, or defaults to
     * WeChat on first use.
     */
    public final void restoreSelection() {
        if (!Kits.Empty.check(selectedPayType)) {
            switch (selectedPayType) {
                case "PAY_PC":
                    // The coin case also sets the coupon views directly, so they are right even if
                    // the check box was already checked and no change handler runs.
                    awCoinCheckBox.setChecked(true);
                    cannotUseCashText.setVisibility(View.VISIBLE);
                    cashCouponLayout.setVisibility(View.GONE);
                    break;
                case "PAY_WEIXIN":
                    wxCheckBox.setChecked(true);
                    break;
                case "PAY_ALIPAY":
                    alipayCheckBox.setChecked(true);
                    break;
            }
        } else {
            wxCheckBox.setChecked(true);
            selectedPayType = "PAY_WEIXIN";
        }
    }

    /**
     * Adds the static pendingAmount to the balance: 50 plus a pending 20 gives 70, and a 60 order
     * is then no longer insufficient.
     */
    public final void updateBalanceText(PayData data) {
        balance += pendingAmount;
        String formattedText = String.format("（余额%s）",
                BigDecimal.valueOf(balance).stripTrailingZeros().toPlainString());
        balanceText.setText(formattedText);
        // Zeroing the pending amount keeps a second call from adding it again.
        pendingAmount = 0;
        balanceInsufficient = balance < data.getAmountDouble();
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Starts an Alipay or WeChat payment; it does nothing if the app is missing or the call comes
     * too soon after the last click.
     */
    public void startPay(PayData data, boolean isAppInstalled, String payType) {
        if(!isAppInstalled){
            return;
        }
        if (ClickUtils.isFastClick()) return;
        // The dialog is closed before the order is sent.
        dismissDialog();
        EventData.EventsBean gameEventsBean = new EventData.EventsBean();
        gameEventsBean.event = "app_pay_start";
        gameEventsBean.properties.put("goods_name",data.goodsName);
        gameEventsBean.properties.put("goods",data.goodsId);
        gameEventsBean.properties.put("amount",data.getAmountDouble());
        // Any type other than PAY_WEIXIN is logged as Alipay, matching the two callers.
        gameEventsBean.properties.put("pay_type",payType.equals("PAY_WEIXIN") ? "微信" : "支付宝");
        MMKVUtils.saveEventData(gameEventsBean);
        // A coupon key is attached whenever one is set, but the amount is only changed when the
        // reduction is positive.
        if(!Kits.Empty.check(selectedCouponKey)) {
            PayData.Coupon coupon = new PayData.Coupon();
            coupon.cdkey = selectedCouponKey;
            data.setCoupon(coupon);
            if(couponReduce > 0) {
                // The full price is kept in original_amount before it is reduced.
                data.original_amount = data.amount;
                // New amount is price minus reduction, with zero as the floor: 30 with a 5 coupon
                // gives 25, and 30 with a 40 coupon gives 0.
                data.amount = String.valueOf((data.getAmountDouble() - couponReduce < 0) ? 0 : BigDecimalUtil.subDouble(data.getAmountDouble(), couponReduce));
            }
        }
        AccountAliasService.pay(payType, data);
    }

    /**
     * Stores the balance from the service together with whether it covers the order.
     */
    public void setBalance(int balance, boolean insufficient) {
        balanceInsufficient = insufficient;
        String formattedText = String.format("（余额%s）",
                BigDecimal.valueOf(balance).stripTrailingZeros().toPlainString());
        this.balance = balance;
        // balanceText may still be null here, because loadBalance starts before the view is looked
        // up.
        if (balanceText != null) {
            balanceText.setVisibility(View.VISIBLE);
            balanceText.setText(formattedText);
        }
    }

    /**
     * The dialog this instance built; dismissDialog only closes it when it is set.
     */
    public CustomDialog dialog;
    public boolean balanceInsufficient;
    public double balance;
    /**
     * Static, so a recharge amount recorded elsewhere is added to the balance the next time
     * updateBalanceText runs.
     */
    public static double pendingAmount;
    /**
     * Static, so the chosen method (PAY_ALIPAY, PAY_WEIXIN or PAY_PC) carries over to later
     * dialogs through restoreSelection.
     */
    public static String selectedPayType;
}
