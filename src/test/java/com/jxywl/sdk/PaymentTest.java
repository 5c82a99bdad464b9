/*
 * Drives payment end to end. AwSDK.pay opens the pay dialog, and a tap on pay saves a pending
 * order in MMKV and starts the payment app with an Intent. When the game comes back, a query asks
 * the server about that order. Each test logs in with startLoggedIn, opens orders with payDialog
 * and hands them off with handOff. The tests share the server, the activity and the saved pending
 * order. They also cover coupons, platform coins bought through the recharge dialog, the real-name
 * gate and a pending order left over across logins.
 */
package com.jxywl.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jxywl.sdk.bean.PayData;
import com.jxywl.sdk.util.MMKVUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.dialog.CoinPayDialog;
import app.dialog.CouponDialog;
import app.dialog.PayDialog;
import app.dialog.PayIndentDialog;
import app.dialog.RealNameDialog;
import app.dialog.RechargeDialog;
import sdk.login.LoginApi;

public class PaymentTest extends SdkTestBase {
    /**
     * A payment app must be found installed before the SDK starts it. install registers the
     * package with the shadow package manager.
     */
    private static final String WX = "com.tencent.mm";
    private static final String ALIPAY = "com.eg.android.AlipayGphone";

    private static String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    /**
     * id, cdkey and name all take the cdkey. reduce is the amount taken off, and min_amount is the
     * smallest order the coupon fits.
     */
    private static JSONObject coupon(String cdkey, String reduce, String minAmount) {
        return JSON.parseObject("{'id':'" + cdkey + "','cdkey':'" + cdkey + "','name':'" + cdkey + "','reduce':'" + reduce
                + "','min_amount':'" + minAmount + "'}");
    }

    private String account() {
        return MMKVUtils.getUserInfo().account;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * orderNum is "game" plus the amount, so an order of "6" becomes "game6", which the cancel
     * listener receives. settle() lets the balance and coupon answers fill the dialog before
     * anything is asserted.
     */
    private static Dialog payDialog(String amount) {
        PayData data = new PayData();
        data.goodsId = "gems";
        data.goodsName = "gems";
        data.amount = amount;
        data.orderNum = "game" + amount;
        AwSDK.pay(data);
        Dialog dialog = dialog(PayDialog.class);
        settle();
        return dialog;
    }

    /**
     * Taps pay and waits for the payment app's Intent; returns the order kept for the check.
     */
    private PayData handOff(Dialog dialog, String button, String packageName) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // The loop just above drains Intents from earlier taps, so the Intent awaited next comes
        // from this tap. It arrives late because the order is first made on the server.
        click(dialog, button);
        Intent[] started = {null};
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The pending order is saved before the hand-off, so it can be read once the Intent
        // exists. Its sdk order number must end the Intent's data.
        PayData order = MMKVUtils.getPayIndent();
        assertEquals(packageName, started[0].getPackage());
        assertTrue(started[0].getDataString().endsWith("order=" + order.getSdkOrderNum()));
        return order;
    }

    /**
     * Back in the game: PayIndentDialog asks, its confirm queries the order; returns the toast.
     */
    private String confirmOnReturn() {
        // Pausing and resuming the activity is the return from the payment app, which brings up
        // PayIndentDialog.
        controller.pause().resume();
        // The toast is reset so that an older toast cannot satisfy the wait below.
        ShadowToast.reset();
        click(dialog(PayIndentDialog.class), "tv_confirm");
        await(() -> toast() != null);
        return toast();
    }

    /**
     * The view has the height it asks for at its width: the dialog did not squeeze it.
     */
    private static void assertWhole(View view) {
        int height = view.getHeight();
        // The view is measured at its laid-out width with no height limit. If the dialog had
        // squeezed it, the laid-out height would be smaller than the measured one.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(height, view.getMeasuredHeight());
    }

    private static Dialog rechargeDialog(Dialog pay) {
        // Coin pay is chosen while the balance is too small for the order. The pay tap therefore
        // toasts and opens the recharge dialog, not the coin confirmation.
        click(pay, "rl_awcoin");
        click(pay, "bt_gopay");
        assertEquals("平台币余额不足，请先充值", toast());
        assertFalse(showing(CoinPayDialog.class));
        return dialog(RechargeDialog.class);
    }

    @Test
    public void payHandsTheOrderToThePaymentAppAndQueriesItOnReturn() {
        server.config.put("pay_type", Arrays.asList("PAY_WEIXIN", "PAY_ALIPAY"));
        // A coin switch of 0 hides the coin row, yet the balance text is still filled in from the
        // server's 25 coins.
        server.config.put("aw_coin_switch", 0);
        // The coupon takes 2 off with a minimum of 1, so it fits the order of 6 and the dialog
        // shows one usable coupon.
        server.coupons.add(coupon("c2", "2", "1"));
        startLoggedIn();
        server.user(account()).put("coin", 25);
        String[] cancelled = {null};
        AwSDK.mPayListener = orderNum -> cancelled[0] = orderNum;
        Dialog pay = payDialog("6");
        assertEquals(View.VISIBLE, view(pay, "rl_wx").getVisibility());
        assertEquals(View.VISIBLE, view(pay, "rl_alipay").getVisibility());
        assertEquals(View.GONE, view(pay, "rl_awcoin").getVisibility());
        assertEquals("（余额25）", text(pay, "aw_coin_balance"));
        assertEquals("1张可用 >", text(pay, "cash_coupon_num"));

        // WeChat is the default choice and is not installed yet. The tap only toasts: it saves no
        // order and starts nothing.
        click(pay, "bt_gopay");
        assertEquals(string("aw_wx_not_install"), toast());
        assertNull(MMKVUtils.getPayIndent());
        assertNull(shadowOf(activity).getNextStartedActivity());

        install(WX);
        assertEquals("PAY_WEIXIN", handOff(pay, "bt_gopay", WX).getPayType());
        assertFalse(showing(PayDialog.class));
        // The server was never told this order was paid, so the query reports failure.
        assertEquals(string("aw_pay_fail"), confirmOnReturn());

        pay = payDialog("6");
        click(pay, "rl_alipay");
        install(ALIPAY);
        // markPaid makes the later query find this order paid.
        server.markPaid(handOff(pay, "bt_gopay", ALIPAY).getSdkOrderNum());
        assertEquals(string("aw_pay_success"), confirmOnReturn());

        pay = payDialog("6");
        // The pay type chosen for the previous order stays selected in the next dialog.
        assertTrue(((CompoundButton) view(pay, "rb_alipay")).isChecked());
        click(pay, "iv_close");
        // Closing the dialog hands the game's order number, "game6", to the pay listener.
        assertEquals("game6", cancelled[0]);
        assertFalse(showing(PayDialog.class));
    }

    @Test
    public void payWaitsForTheRealNameCheckWhenTheConfigAsks() {
        // With pay_real_name set, the pay request waits behind RealNameDialog and no PayDialog
        // opens. Certifying hands the order straight to WeChat.
        server.config.put("pay_real_name", 1);
        startLoggedIn();
        install(WX);
        PayData data = new PayData();
        data.amount = "6";
        AwSDK.pay(data);
        Dialog realName = dialog(RealNameDialog.class);
        assertFalse(showing(PayDialog.class));
        type(realName, "et_name", "张三");
        type(realName, "et_idcard", "11010519491231002X");
        assertEquals("6", handOff(realName, "tv_certification", WX).amount);
    }

    @Test
    public void couponsForTheAmountReduceTheOrderDownToZero() {
        // For an order of 1.1, c2 (min 1) and c9 (min 1.1) fit but c50 needs 100, so two coupons
        // are usable. Row 0, c2, leaves 1.1 - 0.2 = 0.9. Row 1, c9, would go below zero, so the
        // amount stops at 0.0.
        server.coupons.add(coupon("c2", "0.2", "1"));
        server.coupons.add(coupon("c9", "9", "1.1"));
        server.coupons.add(coupon("c50", "50", "100"));
        startLoggedIn();
        install(WX);
        String[][] cases = {{"0", "-￥0.2 >", "0.9"}, {"1", "-￥9 >", "0.0"}, {"-1", "不使用代金券 >", "1.1"}};
        for (String[] c : cases) {
            Dialog pay = payDialog("1.1");
            assertEquals("2张可用 >", text(pay, "cash_coupon_num"));
            click(pay, "rl_cash_coupon");
            Dialog coupons = dialog(CouponDialog.class);
            RecyclerView list = view(coupons, "recyclerView");
            assertEquals(2, list.getChildCount());
            // Case -1 first picks row 0, since max(0, -1) is 0. It then reopens the list and
            // chooses no coupon, which leaves 1.1.
            list.getChildAt(Math.max(0, Integer.parseInt(c[0]))).performClick();
            if (c[0].equals("-1")) {
                click(pay, "rl_cash_coupon");
                click(dialog(CouponDialog.class), "rl_no_use_crash");
            }
            assertFalse(showing(CouponDialog.class));
            assertEquals(c[1], text(pay, "cash_coupon_num"));
            PayData order = handOff(pay, "bt_gopay", WX);
            assertEquals(c[2], order.amount);
            // original_amount holds the price before the coupon and stays null when no coupon is
            // used.
            assertEquals(c[0].equals("-1") ? null : "1.1", order.original_amount);
        }
    }

    @Test
    public void coinsPayOnceARechargeHasBeenPaid() {
        startLoggedIn();
        install(WX);
        Dialog pay = payDialog("6");
        // A newly logged-in visitor has no coins, so the order of 6 sends the user to recharge.
        assertEquals("（余额0）", text(pay, "aw_coin_balance"));
        Dialog recharge = rechargeDialog(pay);
        click(recharge, "btn_0");
        // btn_0 is the first preset. Once its recharge is paid, the balance reads 60.
        server.markPaid(handOff(recharge, "tv_register", WX).getSdkOrderNum());
        assertEquals(string("aw_pay_success"), confirmOnReturn());
        assertEquals("（余额60）", text(pay, "aw_coin_balance"));

        // Coin pay is still selected from before the recharge, so this tap opens the coin
        // confirmation. Its 60 coins are the order of 6 at ten coins per unit.
        click(pay, "bt_gopay");
        Dialog coins = dialog(CoinPayDialog.class);
        assertEquals("确认支付（60i币）", text(coins, "bt_gopay"));
        click(coins, "bt_gopay");
        await(() -> !showing(PayDialog.class));
        // Paying 60 of the 60 coins leaves the server balance at 0.
        assertEquals(0, server.user(account()).getIntValue("coin"));
    }

    /**
     * Landscape with native graphics gives real layout sizes for assertWhole. Preset btn_1 costs
     * ￥30. Typed coins cost a tenth each, so 55 coins cost ￥5.5 and the order's goodsId is
     * "pc_55.0".
     */
    @Test
    @Config(qualifiers = "land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rechargePricesPresetAndTypedCoinsAtATenth() {
        startLoggedIn();
        install(WX);
        Dialog recharge = rechargeDialog(payDialog("6"));
        click(recharge, "btn_1");
        assertEquals("确认充值￥30", text(recharge, "tv_register"));
        // A typed 0 is refused with a toast, and the field is emptied.
        type(recharge, "et_money", "0");
        assertEquals("请输入正确的金额", toast());
        assertEquals("", text(recharge, "et_money"));
        type(recharge, "et_money", "55");
        assertEquals("确认充值￥5.5", text(recharge, "tv_register"));
        assertWhole(view(recharge, "tv_register"));
        PayData order = handOff(recharge, "tv_register", WX);
        assertEquals("5.5", order.amount);
        assertEquals("pc_55.0", order.goodsId);
        assertTrue(order.isCoin());
    }

    /**
     * In ratio mode the recharge dialog shows a coupon row filled from the server. Coupon r2 (0.2
     * off, min 1.1) fits 11 coins, which cost ￥1.1. It brings the price to ￥0.9 and keeps 1.1 as
     * original_amount.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rechargeInRatioModeTakesTheServersCoupon() {
        server.config.put("ratio_mode", 1);
        server.coupons.add(coupon("r2", "0.2", "1.1"));
        startLoggedIn();
        install(WX);
        Dialog recharge = rechargeDialog(payDialog("6"));
        assertEquals(View.VISIBLE, view(recharge, "rl_coupon").getVisibility());
        click(recharge, "btn_0");
        // The usable count comes from a server answer, hence the wait.
        await(() -> "1张可用 >".equals(text(recharge, "tv_send")));
        assertEquals("确认充值￥6", text(recharge, "tv_register"));
        type(recharge, "et_money", "11");
        await(() -> "确认充值￥1.1".equals(text(recharge, "tv_register")));
        // et_verify opens the coupon list, whose first row is r2.
        click(recharge, "et_verify");
        ((RecyclerView) view(dialog(CouponDialog.class), "recyclerView")).getChildAt(0).performClick();
        assertEquals("确认充值￥0.9", text(recharge, "tv_register"));
        assertWhole(view(recharge, "tv_register"));
        PayData order = handOff(recharge, "tv_register", WX);
        assertEquals("0.9", order.amount);
        assertEquals("1.1", order.original_amount);
    }

    @Test
    public void pendingOrderIsQueriedAfterLoginsThenForgottenOrReported() {
        startLoggedIn();
        install(WX);
        handOff(payDialog("6"), "bt_gopay", WX);
        // Each visitor login queries the pending order and raises its query count to 1, 2 and 3.
        // On the fourth login the order is dropped.
        for (int i = 1; i <= 4; i++) {
            int queries = i;
            LoginApi.login(null, null, null, null, "LOGIN_VISITOR", true);
            await(() -> queries == 4 ? MMKVUtils.getPayIndent() == null : MMKVUtils.getPayIndent().getQueryNum() == queries);
        }
        // A paid order is reported as an event on the next login. The order number is looked for
        // both in the events still saved locally and in those already uploaded.
        String paid = handOff(payDialog("6"), "bt_gopay", WX).getSdkOrderNum();
        server.markPaid(paid);
        LoginApi.login(null, null, null, null, "LOGIN_VISITOR", true);
        await(() -> {
            // The lock on server is held because other threads write its event list.
            synchronized (server) {
                return (JSON.toJSONString(MMKVUtils.getEventData().events) + server.events).contains(paid);
            }
        });
        // Once the paid order is reported, no pending order remains.
        assertNull(MMKVUtils.getPayIndent());
    }
}
