/*
 * Shows a recharge dialog where the user picks a preset amount or types one, picks a pay type,
 * optionally applies a coupon, and starts payment. The entered amount is kept in selectedAmount as
 * a string. The price shown and charged is that number divided by ten, less any discount. Preset
 * buttons, the text watcher and the focus listener all write the shared fields selectedAmount,
 * discount, couponKey and selectedCoupon. In ratioMode each new amount triggers a coupon query
 * whose result reaches couponCallback and updates the pay button. startPay turns this state into a
 * PayData order and passes it to AccountAliasService.pay.
 */
package app.dialog;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import api.AccountAliasService;
import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.CouponBean;
import com.jxywl.sdk.bean.EventData;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.bean.PayData;
import com.jxywl.sdk.util.ClickUtils;
import com.jxywl.sdk.util.KeyBoardUtil;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.MainLooper;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.StringZipUtil;
import com.jxywl.sdk.util.ToastUtil;
import base.CustomDialog;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RechargeDialog {

    public final Activity activity;
    public EditText moneyInput;
    public TextView payButton;
    public CheckBox alipayCheck;
    public CheckBox wxCheck;
    public RelativeLayout couponLayout;
    public CustomDialog dialog;
    public String payType;
    public CouponDialog couponSelector;
    public CouponDialog.CouponSelectListener couponCallback;
    public String selectedAmount;
    public TextView couponLabel;
    /**
     * Static, so every instance shares it. When true, the coupon row is shown and each amount
     * change queries coupons before a price is displayed.
     */
    public static boolean ratioMode;
    /**
     * cdkey of the chosen coupon; an empty value means no coupon, and startPay then attaches none.
     */
    public String couponKey;
    /**
     * Reduction of the chosen coupon, in the same units as the displayed price; it is reset to 0
     * whenever the amount changes.
     */
    public double discount;
    /**
     * Set just before a preset button clears the typed amount. The watcher then skips resetting
     * the pay button for that one programmatic clear.
     */
    public boolean ignoreInput;
    /**
     * Last coupon list received; it also decides whether the coupon picker may open.
     */
    public CouponBean selectedCoupon;

    /**
     * Labels for the preset buttons, matched by index to amountButtons, so it must hold at most
     * six entries.
     */
    public static List<String> amountOptions;
    public static String notifyUrl;
    public static int retryCount;

    public List<Button> amountButtons = new ArrayList<>();

    public static void showOnMainThread(){
        // Dialogs must be built on the UI thread, so the instance is created and shown from a task
        // posted to the main looper.
        MainLooper.getInstance().post(() -> new RechargeDialog().showDialog());
    }

    public RechargeDialog() {
        // The activity is read from the static mActivity at construction, so each instance stays
        // bound to whichever activity was current then.
        activity = AwSDK.mActivity;
    }

    public final void showDialog() {
        // 防止重复显示
        dismissDialog();

        // Records a show event before building; the close button records a matching close event.
        MMKVUtils.saveEventData("app_recharge_pay_window_show");
        String layout;
        int height;
        // Landscape and portrait use separate layouts, 400 and 340 high. Both must define the same
        // view ids looked up below.
        if (Constants.IS_LANDSCAPE) {
            layout = "aw_dialog_pc_pay_recharge";
            height = 400;
        } else {
            layout = "aw_dialog_pc_pay_recharge_vertical";
            height = 340;
        }
        dialog = new CustomDialog.Builder(this.activity
                , layout
                , RechargeDialog.class.getName())
                .setHeight(height)
                .setOnClickListener(ResourceUtil.getId(this.activity, "iv_close"), v -> {
                    MMKVUtils.saveEventData("app_recharge_pay_window_close");
                    dismissDialog();
                })
                .setOnClickListener(ResourceUtil.getId(this.activity, "tv_register"), v -> {
                    // The amount is checked before the pay type. restorePayType always leaves
                    // payType non-empty, so normally only the amount check stops the click.
                    if (Kits.Empty.check(selectedAmount)) {
                        ToastUtil.toast("请选择充值金额");
                        return;
                    }
                    if (Kits.Empty.check(payType)) {
                        ToastUtil.toast("请选择充值方式");
                        return;
                    }
                    startPay(payType);
                })
                .setOnClickListener(ResourceUtil.getId(this.activity, "rl_alipay"), v -> {
                    // Tapping a row selects its box and deselects the other one through
                    // setSelected, not setChecked.
                    alipayCheck.setSelected(true);
                    payType = "PAY_ALIPAY";
                    wxCheck.setSelected(false);
                })
                .setOnClickListener(ResourceUtil.getId(this.activity, "rl_wx"), v -> {
                    wxCheck.setSelected(true);
                    payType = "PAY_WEIXIN";
                    alipayCheck.setSelected(false);
                })
                .setOnCheckedChangeListener(ResourceUtil.getId(this.activity, "rb_alipay"), (buttonView, isChecked) -> {
                    alipayCheck.setSelected(true);
                    payType = "PAY_ALIPAY";
                    wxCheck.setSelected(false);
                })
                .setOnCheckedChangeListener(ResourceUtil.getId(this.activity, "rb_wx"), (buttonView, isChecked) -> {
                    wxCheck.setSelected(true);
                    payType = "PAY_WEIXIN";
                    alipayCheck.setSelected(false);
                })
                .addTextChangedListener(ResourceUtil.getId(this.activity, "et_money"),
                        new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // A lone "0" is rejected and cleared. clear() fires this watcher
                                // again with empty text, which takes the empty branch and resets
                                // the pay button.
                                if (s.toString().length() == 1
                                        && "0".equals(s.toString())) {
                                    ToastUtil.toast("请输入正确的金额");
                                    s.clear();
                                } else {
                                    // selectedAmount follows the field even when it is empty, so a
                                    // preset button must assign its own amount after clearing the
                                    // field, not before.
                                    selectedAmount = moneyInput.getText().toString().trim();

                                    if (Kits.Empty.check(selectedAmount)) {
                                        // Consumes the flag set by a preset button's clear and
                                        // skips the plain-label reset; the button then sets or
                                        // requests the price itself.
                                        if (ignoreInput) {
                                            ignoreInput = false;
                                            return;
                                        }
                                        payButton.setText("确认充值");
                                        payButton.setBackgroundResource(ResourceUtil.getDrawableId(RechargeDialog.this.activity, "aw_bg_shape_theme_r21"));
                                    } else {
                                        // A new amount drops any coupon picked for the old one. In
                                        // ratioMode the price waits for couponCallback; otherwise
                                        // it shows at once, e.g. typed 100 gives 100 / 10 = 10.0
                                        // minus a discount of 0.
                                        selectedCoupon = null;
                                        discount = 0.00;
                                        couponKey = "";
                                        if (ratioMode)
                                            AccountAliasService.queryCoupons(String.valueOf(Double.parseDouble(selectedAmount) / 10), couponCallback);
                                        else {
                                            payButton.setText("确认充值￥" + StringZipUtil.checkPoint(String.valueOf(subtract(Double.parseDouble(selectedAmount) / 10, discount))));
                                            payButton.setBackgroundResource(ResourceUtil.getDrawableId(RechargeDialog.this.activity, "aw_bg_shape_theme_r20"));
                                        }
                                    }
                                }
                            }
                        })
                .setOnClickListener(ResourceUtil.getId(this.activity, "ll_recharge"), v -> {
                    // Tapping the background takes focus from the amount field and hides the
                    // keyboard.
                    moneyInput.clearFocus();//失去焦点
                    // 关闭键盘
                    KeyBoardUtil.closeKeyboard(moneyInput);
                })
                .setOnClickListener(ResourceUtil.getId(this.activity, "et_verify"), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens only after a coupon list has arrived. It is created on
                        // first use with the shared callback, and the current list is passed to it
                        // after it is shown.
                        if (selectedCoupon == null) {
                            ToastUtil.toast("您当前没有可用代金劵哦");
                        } else {
                            if (couponSelector == null) {
                                couponSelector = new CouponDialog();
                                couponSelector.setListener(couponCallback);
                            }
                            couponSelector.showDialog(activity);
                            couponSelector.setCoupons(selectedCoupon);
                        }
                    }
                })
                .build();
        dialog.show();

        // Both layouts provide six preset buttons. Their order in amountButtons is the index used
        // by amountOptions and by the deselect loop.
        Button btn0 = dialog.findViewById(ResourceUtil.getId(this.activity, "btn_0"));
        Button btn1 = dialog.findViewById(ResourceUtil.getId(this.activity, "btn_1"));
        Button btn2 = dialog.findViewById(ResourceUtil.getId(this.activity, "btn_2"));
        Button btn3 = dialog.findViewById(ResourceUtil.getId(this.activity, "btn_3"));
        Button btn4 = dialog.findViewById(ResourceUtil.getId(this.activity, "btn_4"));
        Button btn5 = dialog.findViewById(ResourceUtil.getId(this.activity, "btn_5"));

        moneyInput = dialog.findViewById(ResourceUtil.getId(this.activity, "et_money"));
        alipayCheck = dialog.findViewById(ResourceUtil.getId(this.activity, "rb_alipay"));
        wxCheck = dialog.findViewById(ResourceUtil.getId(this.activity, "rb_wx"));
        payButton = dialog.findViewById(ResourceUtil.getId(this.activity, "tv_register"));
        couponLabel = dialog.findViewById(ResourceUtil.getId(this.activity, "tv_send"));
        couponLayout = dialog.findViewById(ResourceUtil.getId(this.activity, "rl_coupon"));
        // The coupon row stays hidden unless ratioMode is set.
        if (ratioMode)
            couponLayout.setVisibility(View.VISIBLE);

        // Runs after the pay-type boxes are looked up, since it checks one of them.
        restorePayType();

        amountButtons.add(btn0);
        amountButtons.add(btn1);
        amountButtons.add(btn2);
        amountButtons.add(btn3);
        amountButtons.add(btn4);
        amountButtons.add(btn5);

        // Each button gets the label at the same index; finalI captures that index so a click can
        // deselect every other button.
        for (int i = 0; i < amountOptions.size(); i++) {
            Button btn = amountButtons.get(i);
            btn.setText("" + amountOptions.get(i));
            int finalI = i;
            btn.setOnClickListener(v -> {
                v.setSelected(true);
                if (!Kits.Empty.check(moneyInput.getText().toString())) {
                    // Set before setText because the watcher runs synchronously inside it. The
                    // watcher empties selectedAmount, and the assignment below then replaces it
                    // with this button's label.
                    ignoreInput = true;
                    moneyInput.setText("");
                }
                moneyInput.setSelected(false);//失去选中
                moneyInput.clearFocus();
                discount = 0.00;
                couponKey = "";
                selectedAmount = ((Button) v).getText().toString();
                selectedCoupon = null;
                // Same pricing as the typed path: a button labelled 60 with no coupon shows 6.0.
                // In ratioMode the coupon query runs first and couponCallback sets the price.
                if (ratioMode)
                    AccountAliasService.queryCoupons(String.valueOf(Double.parseDouble(selectedAmount) / 10), couponCallback);
                else {
                    payButton.setText("确认充值￥" + StringZipUtil.checkPoint(String.valueOf(subtract(Double.parseDouble(selectedAmount) / 10, discount))));
                    payButton.setBackgroundResource(ResourceUtil.getDrawableId(this.activity, "aw_bg_shape_theme_r20"));
                }

                for (int j = 0; j < amountButtons.size(); j++) {
                    if (finalI != j) {
                        amountButtons.get(j).setSelected(false);
                    }
                }
            });
        }

        moneyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Focusing an empty field drops any preset choice and returns the pay button to
                // its plain label, ready for typed input.
                if (hasFocus && Kits.Empty.check(moneyInput.getText().toString().trim())) {
                    selectedAmount = "";
                    view.setSelected(true);
                    for (int i = 0; i < amountButtons.size(); i++) {
                        amountButtons.get(i).setSelected(false);
                    }
                    payButton.setText("确认充值");
                    payButton.setBackgroundResource(ResourceUtil.getDrawableId(RechargeDialog.this.activity, "aw_bg_shape_theme_r21"));
                }
            }
        });

        // Assigned last, after the listeners that pass it; they read the field when triggered, so
        // they receive this lambda. With value, that coupon is applied: reduce "2" on amount 100
        // gives 10.0 - 2.0 = 8.0. With only data, the count of available coupons is shown and the
        // price has no discount. With neither, err is shown and the coupon cleared.
        couponCallback = (value, data, err) -> {
            if (value != null) {
                couponLabel.setText(String.format("-￥%s >", value.reduce));
                couponLabel.setTextColor(ContextCompat.getColor(activity, ResourceUtil.getColorId(activity, "aw_text_000000")));
                couponKey = value.cdkey;
                discount = Double.parseDouble(value.reduce);
                payButton.setText("确认充值￥" + StringZipUtil.checkPoint(String.valueOf(subtract(Double.parseDouble(selectedAmount) / 10, discount))));
                payButton.setBackgroundResource(ResourceUtil.getDrawableId(this.activity, "aw_bg_shape_theme_r20"));
                value.isSelect = 1;
                if (data != null)
                    selectedCoupon = data;

                LogTool.d("代金券id：" + value.id);
            } else if (data != null) {
                selectedCoupon = data;
                couponLabel.setText(String.format("%s张可用 >", data.data.size()));
                couponLabel.setTextColor(ContextCompat.getColor(activity, ResourceUtil.getColorId(activity, "aw_theme_color")));
                if (!Kits.Empty.check(selectedAmount)) {
                    payButton.setText("确认充值￥" + StringZipUtil.checkPoint(String.valueOf(subtract(Double.parseDouble(selectedAmount) / 10, discount))));
                    payButton.setBackgroundResource(ResourceUtil.getDrawableId(this.activity, "aw_bg_shape_theme_r20"));
                }
            } else {
                if (!Kits.Empty.check(err)) {
                    couponLabel.setText(err);
                    couponLabel.setTextColor(ContextCompat.getColor(activity, ResourceUtil.getColorId(activity, "aw_text_000000")));
                }
                couponKey = "";
                discount = 0.00;
                if (!Kits.Empty.check(selectedAmount)) {
                    payButton.setText("确认充值￥" + StringZipUtil.checkPoint(String.valueOf(subtract(Double.parseDouble(selectedAmount) / 10, discount))));
                    payButton.setBackgroundResource(ResourceUtil.getDrawableId(this.activity, "aw_bg_shape_theme_r20"));
                }
            }
        };
    }

    public static double subtract(double v1, double v2) {
        // Builds each BigDecimal from the double's shortest decimal string, so the difference has
        // no binary rounding noise: subtract(0.3, 0.1) gives 0.2, where 0.3 - 0.1 gives
        // 0.19999999999999998.
        BigDecimal bigDecimal1 = new BigDecimal(Double.toString(v1));
        BigDecimal bigDecimal2 = new BigDecimal(Double.toString(v2));
        return bigDecimal1.subtract(bigDecimal2).doubleValue();
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Cleared after dismissing, so a second call does nothing.
            dialog = null;
        }
    }

    public void startPay(String payType) {
        // Rapid repeat taps are dropped before any order is built.
        if (ClickUtils.isFastClick()) {
            return;
        }

        // Timestamp to the second in the default locale; it forms the middle part of orderNum.
        String payTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis()));

        LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo();

        PayData payData = new PayData();
        // The charge is a tenth of the entered amount: selectedAmount "100" gives amount "10.0",
        // goodsName "平台币100.0" and goodsId "pc_100.0".
        payData.amount = String.valueOf(Double.parseDouble(selectedAmount) / 10);
        payData.goodsName = "平台币" + Double.parseDouble(selectedAmount);
        payData.goodsId = "pc_" + Double.parseDouble(selectedAmount);
        payData.amount_unit = "CNY";
        payData.notify_url = notifyUrl;
        // The suffix is an int from 1000 to 10998, so the order number ends in four or five
        // digits.
        payData.orderNum = "sdk" + payTime + (int) (Math.random() * 9999 + 1000);
        payData.site_uid = userInfo.account;

        payData.setCoin(true);
        // If parsing fails, the exception is swallowed and startPay carries on.
        try {
            payData.setAmountDouble(Double.parseDouble(payData.amount));
        } catch (Exception ignored) {
        }
        if (!Kits.Empty.check(couponKey)) // 设置代金券
        {
            PayData.Coupon coupon = new PayData.Coupon();
            coupon.cdkey = couponKey;
            payData.setCoupon(coupon);
            // original_amount keeps the pre-coupon charge, and amount drops by the discount,
            // floored at zero. 10.0 less 2.0 gives "8.0"; 10.0 less 12.0 gives "0.0", because the
            // int 0 in the conditional is widened to double.
            if (discount > 0) {
                payData.original_amount = payData.amount;
                payData.amount = String.valueOf(payData.getAmountDouble() - discount < 0 ? 0 : subtract(payData.getAmountDouble(), discount));
            }
        }

        // 统计支付事件
        EventData.EventsBean eventsBean = new EventData.EventsBean();
        // Records a start event with the goods, the amount and a pay type label; any type other
        // than PAY_WEIXIN gets the second label.
        eventsBean.event = "app_recharge_pay_start";
        Map<String, Object> properties = eventsBean.properties;
        properties.put("goods_name", payData.goodsName);
        properties.put("goods", payData.goodsId);
        properties.put("amount", payData.getAmountDouble());
        properties.put("pay_type", payType.equals("PAY_WEIXIN") ? "微信" : "支付宝");
        MMKVUtils.saveEventData(eventsBean);

        // Hands the finished order and the chosen pay type to the account service.
        AccountAliasService.pay(payType, payData);
    }

    /**
     * 初始化充值方式的选中状态
     */
    public final void restorePayType() {
        // 初始化赋值
        if (!Kits.Empty.check(payType)) {
            // Any other non-empty value matches no case and leaves both boxes unchecked.
            switch (payType) {
                case "PAY_ALIPAY":
                    alipayCheck.setChecked(true);
                    break;
                case "PAY_WEIXIN":
                    wxCheck.setChecked(true);
                    break;
            }
        } else {
            // A fresh instance has no payType yet, so PAY_WEIXIN becomes the default and its box
            // is checked.
            payType = "PAY_WEIXIN";
            wxCheck.setChecked(true);
        }
    }
}
