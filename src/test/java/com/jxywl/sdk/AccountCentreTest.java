/*
 * Robolectric tests that drive the account features end to end against the test server `server`:
 * real-name checks, the minor play-time hint, phone binding, password change and reset, alias,
 * device info, customer service, and the float ball's user-centre bridge. Each test first sets
 * server config or user fields, then starts the game logged in or not. It then acts through dialog
 * views looked up by id, or through the JsBridge object that the user-centre page would call.
 * Results are checked in toasts, started intents, the user saved in MMKV and the server's copy of
 * the account. Network answers arrive asynchronously, so those checks await, while checks made
 * only on the client assert at once.
 */
package com.jxywl.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.bean.PayData;
import com.jxywl.sdk.example.GameActivity;
import com.jxywl.sdk.floatball.FloatBallHelper;
import com.jxywl.sdk.floatball.floatballview.RollMsgView;
import com.jxywl.sdk.util.MD5Util;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ResourceUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

import api.AccountAliasService;
import app.dialog.AccountAliasDialog;
import app.dialog.AlterPasswordDialog;
import app.dialog.BindPhoneDialog;
import app.dialog.ContactServiceDialog;
import app.dialog.DeviceInfoDialog;
import app.dialog.FastLoginDialog;
import app.dialog.ForgetPasswordDialog;
import app.dialog.IndulgeHintDialog;
import app.dialog.LoginDialog;
import app.dialog.RealNameDialog;
import app.dialog.SdkState;
import navigation.ActivityNavigator;
import sdk.login.JsBridge;
import sdk.login.LoginApi;
import sdk.login.LoginManager;

public class AccountCentreTest extends SdkTestBase {
    /**
     * ADULT_ID passes the id check as an adult and MINOR_ID as a minor. An id differing from
     * ADULT_ID only in its last character fails, so the check covers the final character.
     */
    private static final String ADULT_ID = "11010519491231002X";
    private static final String MINOR_ID = "110105201501010017";
    private static final String PHONE = "13800001111";

    // statics that outlive a test: the double-tap guard's last tap (all tests' clocks start alike), a handed-off payment
    private static LoginResultBean.DataBean user() {
        // Reads the user the SDK saved on the device, which can lag the server's record that
        // server.user(account) returns.
        return MMKVUtils.getUserInfo();
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    private static void fill(Dialog dialog, String... idsAndTexts) {
        // Takes alternating view ids and texts, so an odd count throws on the missing text.
        for (int i = 0; i < idsAndTexts.length; i += 2) type(dialog, idsAndTexts[i], idsAndTexts[i + 1]);
    }

    private static void awaitToast(String text) {
        // Used for toasts that follow a server answer; toasts shown without a request are asserted
        // directly with toast().
        await(() -> text.equals(toast()));
    }

    private void assertIcon(Dialog dialog, String id, String drawable) {
        ImageView icon = view(dialog, id);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Drawables are compared by constant state, because each getDrawable call returns a new
        // object even for the same resource.
        assertEquals(activity.getDrawable(ResourceUtil.getDrawableId(activity, drawable)).getConstantState(),
                icon.getDrawable().getConstantState());
    }

    private Intent started() {
        // A one-element array lets the lambda keep the intent it polled. getNextStartedActivity
        // consumes each intent, so successive started() calls return intents in start order.
        Intent[] intent = {null};
        await(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    private JsBridge bridge() {
        // Waits until the float ball belongs to the current activity, opens the web dialog by
        // clicking it, then returns the object registered under "awsdk", whose methods stand in
        // for calls from the page.
        await(() -> FloatBallHelper.get().floatBall != null && FloatBallHelper.get().floatBall.getContext() == activity);
        FloatBallHelper.get().floatBall.performClick();
        await(() -> FloatBallHelper.get().webDialog != null && FloatBallHelper.get().webDialog.isShowing());
        return (JsBridge) shadowOf(FloatBallHelper.get().webView).getJavascriptInterface("awsdk");
    }

    private Dialog realName() {
        // With the real-name switch on, the real-name dialog follows the login.
        server.config.put("real_name_switch", 1);
        startLoggedIn();
        return dialog(RealNameDialog.class);
    }

    private void install(String packageName) {
        // Registering the package with the shadow package manager is what makes the WeChat paths
        // below stop toasting aw_wx_not_install.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void realNameAfterLoginSavesTheResultAndTellsTheHost() {
        // The redWhite flags show the bonus text and turn the button into the bonus label.
        // Submitting with both fields empty then gives the white-user hint instead of the
        // missing-input hint.
        server.redWhite.put("name_auth_repacket", 1);
        server.redWhite.put("name_auth_repacket_msg", "认证送礼包");
        int[] adult = {-1};
        AwSDK.mCertResultListener = (isAdult, sex, age, birth, left, msg) -> adult[0] = isAdult;
        Dialog dialog = realName();
        assertEquals("认证送礼包", text(dialog, "tv_auth_bonus"));
        assertEquals(View.VISIBLE, view(dialog, "tv_auth_bonus").getVisibility());
        assertEquals(string("aw_get_bonus"), text(dialog, "tv_certification"));
        click(dialog, "tv_certification");
        assertEquals(string("aw_real_hint_white_user"), toast());

        // A valid adult id closes the dialog, marks the saved user certified ("1") and reports
        // isAdult 1 to the host listener.
        fill(dialog, "et_name", "张三", "et_idcard", ADULT_ID);
        click(dialog, "tv_certification");
        awaitToast(string("aw_auth_success"));
        assertFalse(showing(RealNameDialog.class));
        assertEquals("1", user().is_cert);
        assertEquals(1, adult[0]);
    }

    @Test
    public void realNameChecksNameAndIdAsTypedAndOnSubmit() {
        Dialog dialog = realName();
        assertEquals(View.GONE, view(dialog, "tv_auth_bonus").getVisibility());
        // The name icon passes a Chinese name with a middle dot and fails Latin letters; clearing
        // the field hides the icon rather than showing an error.
        type(dialog, "et_name", "阿凡.提");
        assertIcon(dialog, "iv_name_hint", "aw_icon_pass");
        type(dialog, "et_name", "zhang");
        assertIcon(dialog, "iv_name_hint", "aw_icon_error");
        type(dialog, "et_idcard", "110105194912310021");
        assertIcon(dialog, "iv_idcard_hint", "aw_icon_error");
        // A lower-case check letter is accepted, so the id check ignores case.
        type(dialog, "et_idcard", ADULT_ID.toLowerCase());
        assertIcon(dialog, "iv_idcard_hint", "aw_icon_pass");
        type(dialog, "et_name", "");
        assertEquals(View.GONE, view(dialog, "iv_name_hint").getVisibility());

        // Each row is name, id and the expected toast key. A Latin name is reported as a missing
        // name, and a wrong check character as a wrong id.
        String[][] cases = {{"", "", "aw_please_input_idcard_and_name"}, {"", ADULT_ID, "aw_please_input_name"},
                {"zhang", ADULT_ID, "aw_please_input_name"}, {"张三", "110105194912310021", "aw_please_input_right_idcard"}};
        for (String[] c : cases) {
            fill(dialog, "et_name", c[0], "et_idcard", c[1]);
            click(dialog, "tv_certification");
            assertEquals(string(c[2]), toast());
        }
        // Settling lets any late work finish, so the dialog's staying open and is_cert staying "0"
        // show that none of the submissions reached the server.
        settle();
        assertTrue(showing(RealNameDialog.class));
        assertEquals("0", user().is_cert);
    }

    @Test
    public void realNameBeforePayResumesThePayment() {
        // pay_real_name asks for real-name before a payment instead of at login, which is why no
        // dialog shows after login.
        server.config.put("pay_real_name", 1);
        startLoggedIn();
        assertFalse(showing(RealNameDialog.class));
        PayData payData = new PayData();
        payData.goodsName = "60 gems";
        payData.amount = "6";
        payData.orderNum = "game-1";
        // asked while the game's activity finishes: nothing shows, and the next activity's request does
        activity.finish();
        // pendingPayData is static and outlives tests, so it is cleared before awaiting the
        // request that this test makes.
        RealNameDialog.pendingPayData = null;
        AwSDK.pay(payData);
        await(() -> RealNameDialog.pendingPayData != null);
        assertFalse(showing(RealNameDialog.class));
        // With a new activity, a second pay shows the dialog. After certifying, the payment
        // resumes on its own as a WeChat pay intent carrying the SDK order number.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        AwSDK.pay(payData);
        Dialog dialog = dialog(RealNameDialog.class);
        fill(dialog, "et_name", "张三", "et_idcard", ADULT_ID);
        click(dialog, "tv_certification");
        Intent intent = started();
        assertEquals("com.tencent.mm", intent.getPackage());
        assertTrue(intent.getDataString().startsWith("weixin://wap/pay?order=" + payData.getSdkOrderNum()));
    }

    private Dialog indulgeHint() {
        // With indulge_hint empty, the hint still shows the fixed minor play-time text asserted
        // below.
        server.config.put("indulge_hint", "");
        Dialog dialog = realName();
        fill(dialog, "et_name", "张三", "et_idcard", MINOR_ID);
        click(dialog, "tv_certification");
        Dialog hint = dialog(IndulgeHintDialog.class);
        assertEquals("未成年人仅可在规定时间内游戏", text(hint, "tv_msg"));
        // A minor without play time is left uncertified ("0") behind the hint.
        assertEquals("0", user().is_cert);
        return hint;
    }

    @Test
    public void minorWithoutPlayTimeGetsTheIndulgeHintWhoseSwitchLogsOut() {
        Dialog hint = indulgeHint();
        int[] status = {0};
        // Switching account reports status 3 to the host and clears the login before the
        // fast-login dialog shows.
        AwSDK.mUserInfoListener = (user, s) -> status[0] = s;
        click(hint, "tv_switch_account");
        dialog(FastLoginDialog.class);
        assertEquals(3, status[0]);
        assertFalse(LoginManager.isLoggedIn);
    }

    @Test
    public void indulgeHintExitEndsTheApp() {
        Dialog hint = indulgeHint();
        // exitStatus captures the exit code; the hint's confirm exits with 0.
        assertEquals(Integer.valueOf(0), exitStatus(() -> click(hint, "tv_confirm")));
    }

    private void sendCode(Dialog dialog, String phone) {
        // After a code is sent the send button is disabled. The code the server recorded for the
        // phone is then typed in, as a user would.
        type(dialog, "et_phone", phone);
        click(dialog, "tv_send");
        awaitToast(string("aw_verify_is_send"));
        assertFalse(view(dialog, "tv_send").isEnabled());
        type(dialog, "et_verify", server.lastCode(phone));
    }

    @Test
    public void bindPromptSendsTheCodeAndBindsThePhone() {
        startLoggedIn();
        Dialog dialog = dialog(BindPhoneDialog.class);
        // A seven-digit number is rejected with a format toast, with no request made.
        type(dialog, "et_phone", "1380000");
        click(dialog, "tv_send");
        assertEquals(string("aw_phone_format_hint"), toast());
        sendCode(dialog, PHONE);
        click(dialog, "tv_bind");
        awaitToast(string("aw_bind_success"));
        assertFalse(showing(BindPhoneDialog.class));
        // Binding updates both the saved user and the server's record.
        assertEquals(1, user().is_bind_mobile);
        assertEquals(PHONE, server.user(user().account).getString("mobile"));
    }

    @Test
    public void bindPromptComesOnceADayToVisitorAndWeChatUsersAfterTheReminderDays() {
        server.config.put("bind_phone_days", 2);
        startLoggedIn();
        LoginResultBean.DataBean user = user();
        // Just after registration fewer than bind_phone_days (2) days have passed, so no prompt
        // shows. The registration time counts seconds, so subtracting 2*24*3600 moves it two days
        // back.
        BindPhoneDialog.checkBindPrompt();
        user.new_game_user_regtime -= 2 * 24 * 3600;
        user.type = "LOGIN_USER";
        MMKVUtils.saveUserInfo(user);
        BindPhoneDialog.checkBindPrompt();
        BindPhoneDialog.enabled = false;
        user.type = "LOGIN_WEIXIN";
        MMKVUtils.saveUserInfo(user);
        BindPhoneDialog.checkBindPrompt();
        assertFalse(showing(BindPhoneDialog.class));
        BindPhoneDialog.enabled = true;
        BindPhoneDialog.checkBindPrompt();
        click(dialog(BindPhoneDialog.class), "iv_close");
        // After the prompt is closed it does not return the same day. Moving the last game entry
        // one day back makes it due again.
        BindPhoneDialog.checkBindPrompt();
        assertFalse(showing(BindPhoneDialog.class));

        MMKVUtils.setLastEnterGameTime(System.currentTimeMillis() - 24 * 3600 * 1000);
        BindPhoneDialog.checkBindPrompt();
        Dialog dialog = dialog(BindPhoneDialog.class);
        // With the token expired, asking for a code ends with the dialog closed, which is all this
        // test checks.
        server.expireToken(user.token);
        type(dialog, "et_phone", PHONE);
        click(dialog, "tv_send");
        await(() -> !showing(BindPhoneDialog.class));
    }

    @Test
    public void firstBindWithTheLoginTokenLogsIn() {
        // requirePhone makes the server demand a phone on first login. The bind dialog then has no
        // close icon and the user stays logged out until the bind, which completes the login.
        server.requirePhone = true;
        startGame(false);
        dialog(LoginDialog.class);
        LoginApi.login(null, null, null, null, "LOGIN_VISITOR", true);
        Dialog dialog = dialog(BindPhoneDialog.class);
        assertEquals(string("aw_first_bind_phone_hint"), text(dialog, "tv_hint"));
        assertEquals(View.INVISIBLE, view(dialog, "iv_close").getVisibility());
        assertFalse(LoginManager.isLoggedIn);
        sendCode(dialog, PHONE);
        click(dialog, "tv_bind");
        await(() -> LoginManager.isLoggedIn);
        assertFalse(showing(BindPhoneDialog.class));
        assertEquals(PHONE, user().mobile);
    }

    private static void alter(Dialog dialog, String oldPw, String newPw, String againPw) {
        fill(dialog, "et_old_pw", oldPw, "et_new_pw", newPw, "et_again_pw", againPw);
        click(dialog, "tv_alter");
    }

    @Test
    public void changePasswordChecksFormatAndMatchThenSaves() {
        startLoggedIn();
        String account = user().account;
        // The server keeps the MD5 of the password, so the old password is stored hashed for
        // comparison.
        server.user(account).put("pwd", MD5Util.md5Encode("old123"));
        bridge().changePassword();
        Dialog dialog = dialog(AlterPasswordDialog.class);
        // The order of attempts runs as follows. A too-short old password and a mismatched repeat
        // are refused on the client. A wrong old password gets the server's message. Only the last
        // attempt saves, and it saves the MD5 of the new password on both sides.
        alter(dialog, "old", "new456", "new456");
        assertEquals(string("aw_pw_format_hint"), toast());
        alter(dialog, "old123", "new456", "new789");
        assertEquals(string("aw_pw_disagree_hint"), toast());
        alter(dialog, "bad123", "new456", "new456");
        awaitToast("old password is wrong");
        alter(dialog, "old123", "new456", "new456");
        awaitToast(string("aw_alter_pw_success"));
        assertFalse(showing(AlterPasswordDialog.class));
        assertEquals(MD5Util.md5Encode("new456"), server.user(account).getString("pwd"));
        assertEquals(MD5Util.md5Encode("new456"), user().pwd);
    }

    private Dialog forgetPassword(JsBridge bridge) {
        bridge.changePassword();
        click(dialog(AlterPasswordDialog.class), "tv_forget_pw");
        return dialog(ForgetPasswordDialog.class);
    }

    @Test
    public void forgottenPasswordResetsByCodeToTheTypedOrTheBoundPhone() {
        startLoggedIn();
        String account = user().account;
        JsBridge bridge = bridge();
        Dialog dialog = forgetPassword(bridge);
        // With no bound phone, the bound-phone row is hidden and the code goes to the typed
        // number; a wrong code gets the server's error.
        assertEquals(View.GONE, view(dialog, "ll_my_phone").getVisibility());
        sendCode(dialog, PHONE);
        fill(dialog, "et_verify", "0000", "et_new_pw", "new456", "et_again_pw", "new456");
        click(dialog, "tv_alter");
        awaitToast("wrong or expired verification code");
        type(dialog, "et_verify", server.lastCode(PHONE));
        click(dialog, "tv_alter");
        awaitToast(string("aw_alter_pw_success"));
        assertFalse(showing(ForgetPasswordDialog.class) || showing(AlterPasswordDialog.class));
        assertEquals(MD5Util.md5Encode("new456"), server.user(account).getString("pwd"));

        // Once the server binds a phone and the user data is refreshed, the form hides the phone
        // field, shows the bound number and sends the code there.
        server.user(account).put("mobile", "13900002222");
        server.user(account).put("is_bind_mobile", 1);
        AccountAliasService.refreshUserData(false);
        await(() -> user().is_bind_mobile == 1);
        dialog = forgetPassword(bridge);
        assertEquals(View.GONE, view(dialog, "et_phone").getVisibility());
        assertEquals("13900002222", text(dialog, "tv_my_phone"));
        click(dialog, "tv_send");
        await(() -> server.lastCode("13900002222") != null);
        fill(dialog, "et_verify", server.lastCode("13900002222"), "et_new_pw", "new789", "et_again_pw", "new789");
        click(dialog, "tv_alter");
        await(() -> MD5Util.md5Encode("new789").equals(server.user(account).getString("pwd")));
    }

    @Test
    public void aliasIsCheckedAndSaved() {
        startLoggedIn();
        String account = user().account;
        bridge().setAccountAlias();
        Dialog dialog = dialog(AccountAliasDialog.class);
        // The label joins the string and the account with a full-width colon.
        assertEquals(string("aw_current_account") + "：" + account, text(dialog, "tv_account"));
        type(dialog, "et_account_alias", "a");
        // A single letter fails the alias format on the client; the Chinese alias with digits is
        // saved on both sides.
        click(dialog, "tv_alter");
        assertEquals(string("aw_account_alias_format_hint"), toast());
        type(dialog, "et_account_alias", "勇者01");
        click(dialog, "tv_alter");
        awaitToast(string("aw_account_alias_set_success"));
        assertFalse(showing(AccountAliasDialog.class));
        assertEquals("勇者01", user().show_account);
        assertEquals("勇者01", server.user(account).getString("show_account"));
    }

    @Test
    public void deviceInfoIsCopiedToTheClipboard() {
        startLoggedIn();
        bridge().showHintMsg();
        Dialog dialog = dialog(DeviceInfoDialog.class);
        assertEquals(string("aw_version") + "1.0&3.0.5", text(dialog, "tv_version_name"));
        click(dialog, "tv_copy");
        assertEquals(string("aw_clipboard_is_copy"), toast());
        String copied = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text begins with the user-id line and then the channel line, and it also
        // holds the account and the package name.
        assertTrue(copied.startsWith(text(dialog, "tv_userid") + "\n" + text(dialog, "tv_channel_id")));
        assertTrue(copied.contains(user().account) && copied.contains(activity.getPackageName()));
    }

    @Test
    public void contactServiceHidesEmptyRowsAndDials() {
        // An empty WeChat contact hides that row only; tapping the phone number opens the dialer
        // with a tel: uri.
        server.config.getJSONObject("kefu").put("weixin", "");
        startGame(false);
        click(dialog(LoginDialog.class), "tv_service");
        Dialog dialog = dialog(ContactServiceDialog.class);
        assertEquals(View.GONE, view(dialog, "wx").getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "qq").getVisibility());
        click(dialog, "tv_phone_number");
        Intent intent = started();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:4000000000", intent.getDataString());
    }

    @Test
    public void contactServiceWithoutServiceInfoSaysSo() {
        // Without any service info the dialog is not opened and a toast says so.
        server.config.remove("kefu");
        startGame(false);
        click(dialog(LoginDialog.class), "tv_service");
        assertEquals(string("aw_not_has_server_msg"), toast());
        assertFalse(showing(ContactServiceDialog.class));
    }

    @Test
    public void userCentreOpensFromTheFloatBallAndServesTheAccountCalls() {
        startLoggedIn();
        String account = user().account;
        JsBridge bridge = bridge();
        FloatBallHelper ball = FloatBallHelper.get();
        // The user centre page is FLOAT_URL with the login token appended as a query parameter.
        assertEquals(Constants.FLOAT_URL + "?token=" + user().token, shadowOf(ball.webView).getLastLoadedUrl());
        bridge.toast("你好");
        assertEquals("你好", toast());
        bridge.closeFloatBall();
        // The visibility change is applied asynchronously, so each check waits for settle.
        settle();
        assertEquals(View.GONE, ball.floatBall.getVisibility());
        bridge.showFloatBall();
        settle();
        assertEquals(View.VISIBLE, ball.floatBall.getVisibility());

        int[] adult = {-1};
        AwSDK.mCertResultListener = (isAdult, sex, age, birth, left, msg) -> adult[0] = isAdult;
        // While the server has the user uncertified, isCertification does not call the listener;
        // once cert and adult are set there, it reports 1.
        bridge.isCertification();
        settle();
        assertEquals(-1, adult[0]);
        server.user(account).put("is_cert", 1);
        server.user(account).put("is_adult", 1);
        bridge.isCertification();
        await(() -> adult[0] == 1);

        // Any bind dialog left from login is closed first. bindPhone opens the dialog for an
        // unbound user and only toasts aw_phone_is_bind for a bound one.
        ActivityNavigator.close(BindPhoneDialog.class.getName());
        bridge.bindPhone();
        dialog(BindPhoneDialog.class);
        ActivityNavigator.close(BindPhoneDialog.class.getName());
        server.user(account).put("is_bind_mobile", 1);
        bridge.bindPhone();
        awaitToast(string("aw_phone_is_bind"));
        assertFalse(showing(BindPhoneDialog.class));

        bridge.syncPassWord("abc");
        assertEquals("abc", user().pwd);
        // The bound number is saved masked: 13800000000 becomes 138****0000, and the bound flag is
        // set.
        bridge.syncBindPhone("13800000000");
        assertEquals("138****0000", user().mobile);
        assertEquals(1, user().is_bind_mobile);
    }

    @Test
    public void userCentreSwitchesAccountAndLosesTheLogin() {
        startLoggedIn();
        JsBridge bridge = bridge();
        int[] status = {0};
        AwSDK.mUserInfoListener = (user, s) -> status[0] = s;
        // changeLogin reports status 3, marks the switch, and closes the user centre. The next
        // login clears the switch, and loginFailure then drops the login with status 2.
        bridge.changeLogin();
        dialog(FastLoginDialog.class);
        assertEquals(3, status[0]);
        assertTrue(SdkState.switching);
        assertFalse(FloatBallHelper.get().webDialog.isShowing());
        LoginApi.login(null, null, null, null, "LOGIN_VISITOR", true);
        await(() -> LoginManager.isLoggedIn);
        assertFalse(SdkState.switching);
        bridge.loginFailure();
        awaitToast(string("aw_login_lose"));
        assertFalse(LoginManager.isLoggedIn);
        assertEquals(2, status[0]);
    }

    @Test
    public void userCentreHandsOffToTheBrowserTheShareSheetAndOtherApps() {
        startLoggedIn();
        JsBridge bridge = bridge();
        bridge.openBrowser("https://example.com/a");
        assertEquals("https://example.com/a", started().getDataString());
        bridge.share("https://example.com/s");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://example.com/s", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // Without the package, the url is opened instead and a not-installed toast shows. Once a
        // launcher activity exists, the app's main activity is started with the uri as its data.
        bridge.startApplication("com.example.other", "https://example.com/o");
        assertEquals("https://example.com/o", started().getDataString());
        assertEquals(string("aw_app_not_install"), toast());
        ComponentName main = new ComponentName("com.example.other", "com.example.other.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
        bridge.startApplication("com.example.other", "other://open");
        Intent app = started();
        assertEquals(main, app.getComponent());
        assertEquals("other://open", app.getDataString());
    }

    @Test
    public void userCentreWeChatCallsGoThroughTheOpenSdkOrTheServerPage() {
        startLoggedIn();
        JsBridge bridge = bridge();
        // Before Constants.WX_APP_ID is set, binding and mini programs open this server page
        // instead; the path is URL-encoded, so pages/a becomes pages%2Fa.
        String page = Constants.BASE_URL + "/wx/%s?token=" + user().token + "&username=%s&path=%s&ext=&type=0";
        bridge.bindWX();
        assertEquals(String.format(page, "authorize", "", ""), started().getDataString());
        bridge.startMiniProgram("gh_1", "pages/a", 0);
        assertEquals(String.format(page, "start_mini_program", "gh_1", "pages%2Fa"), started().getDataString());

        Constants.WX_APP_ID = "wx123";
        bridge.weChatShareUrl("https://example.com/w", "t", "d", 0);
        assertEquals(string("aw_wx_not_install"), toast());
        install("com.tencent.mm");
        bridge.bindWX();
        SendAuth.Req auth = new SendAuth.Req();
        // Requests reach WeChat as intents, so fromBundle rebuilds the request from the started
        // intent's extras. weChatAnswers then feeds a code back with the same state, and "bind"
        // stores that code on the account.
        auth.fromBundle(started().getExtras());
        assertEquals("bind", auth.state);
        weChatAnswers("wx_code1", auth.state);
        awaitToast(string("aw_bind_success"));
        assertEquals("wx_code1", server.user(user().account).getString("wx_code"));
        bridge.weChatShareUrl("https://example.com/w", "t", "d", 1);
        SendMessageToWX.Req share = new SendMessageToWX.Req();
        share.fromBundle(started().getExtras());
        assertEquals(1, share.scene);
        assertEquals("https://example.com/w", ((WXWebpageObject) share.message.mediaObject).webpageUrl);
        // The server serves these bytes at filePath, and the image message must carry exactly
        // them.
        server.file = new byte[]{1, 2, 3};
        bridge.weChatSharePicture(Constants.BASE_URL + server.filePath, 0);
        share.fromBundle(started().getExtras());
        assertArrayEquals(server.file, ((WXImageObject) share.message.mediaObject).imageData);

        String[][] miniProgram = {null};
        // With WeChat installed, a mini program is launched through a content provider query. The
        // cursor records the query's selection args, and close is a no-op so the cursor stays
        // usable.
        shadowOf(activity.getContentResolver()).setCursor(Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram"), new BaseCursor() {
            @Override
            public void setQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                miniProgram[0] = selectionArgs;
            }

            @Override
            public void close() {
            }
        });
        bridge.startMiniProgram("gh_1", "pages/a", 0);
        await(() -> miniProgram[0] != null);
        // The first four query args are the app id, user name, unencoded path and type as text.
        assertEquals(Arrays.asList("wx123", "gh_1", "pages/a", "0"), Arrays.asList(miniProgram[0]).subList(0, 4));
    }

    @Test
    public void userCentreRollsMessagesRechargesCoinsAndReportsEvents() {
        server.rollMsgs.add("欢迎回来");
        startLoggedIn();
        JsBridge bridge = bridge();
        bridge.queryRollMsg();
        // After a query, queryEnabled is false, and the message view is added as the decor view's
        // last child.
        await(() -> !RollMsgView.queryEnabled);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertEquals("欢迎回来", ((RollMsgView) decor.getChildAt(decor.getChildCount() - 1)).getText().toString());

        bridge.reportEvent("{\"event\":\"h5_open\"}");
        // A reported event is appended to the event list saved in MMKV.
        assertEquals("h5_open", MMKVUtils.getEventData().events.get(MMKVUtils.getEventData().events.size() - 1).event);

        String order = "{\"payType\":\"PAY_WEIXIN\",\"amount\":\"6\",\"goodsName\":\"60 coins\",\"coin\":true}";
        bridge.awCoinRecharge(order);
        assertEquals(string("aw_wx_not_install"), toast());
        install("com.tencent.mm");
        // The clock moves two seconds so the second recharge is not treated as a double tap of the
        // first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        bridge.awCoinRecharge(order);
        Intent intent = started();
        assertEquals("com.tencent.mm", intent.getPackage());
        assertTrue(intent.getDataString().startsWith("weixin://wap/pay?order="));
    }
}
