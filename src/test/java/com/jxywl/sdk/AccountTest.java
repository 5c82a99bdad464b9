/*
 * Runs the SDK's account flows end to end under Robolectric: registration, account, phone, visitor
 * and WeChat login, fast login from saved accounts, token restore and expiry, account switching
 * and the checks that follow a login. Each test drives the SDK's dialogs by view id through
 * SdkTestBase helpers, against a test server whose users, codes and config it reads and changes.
 * loginPage, row, hostLog, loggedIn and restart are shared steps. loggedIn asserts the common
 * state after any login. restart keeps saved storage but clears the static SDK flags, so the next
 * start runs as in a new process.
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
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.bean.PayData;
import com.jxywl.sdk.example.GameActivity;
import com.jxywl.sdk.floatball.FloatBallHelper;
import com.jxywl.sdk.util.ClickUtils;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MD5Util;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ResourceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import api.AccountAliasService;
import app.dialog.AccountLoginDialog;
import app.dialog.AccountRegisterDialog;
import app.dialog.AppUpdateDialog;
import app.dialog.ContactServiceDialog;
import app.dialog.FastLoginDialog;
import app.dialog.LoginDialog;
import app.dialog.LoginSwitcher;
import app.dialog.PayDialog;
import app.dialog.PhoneLoginDialog;
import app.dialog.RealNameDialog;
import app.dialog.SdkState;
import base.ResultCallback;
import navigation.ActivityNavigator;
import sdk.login.LoginApi;
import sdk.login.LoginManager;
import sdk.login.PhoneLoginHandler;

public class AccountTest extends SdkTestBase {

    /**
     * The login page of a start without saved accounts, agreement ticked.
     */
    private Dialog loginPage() {
        startGame(false);
        Dialog page = dialog(LoginDialog.class);
        click(page, "iv_select");
        return page;
    }

    /**
     * Row i of a dialog's list (login types 0 user, 1 phone, 2 visitor), a second after the last tap.
     */
    private static View row(Dialog dialog, int i) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The clock moves before the row is fetched, so the caller's click lands a full second
        // after the previous tap; getChildAt returns null for an index past the laid-out rows, and
        // the caller's performClick would then throw.
        return ((RecyclerView) view(dialog, "recyclerView")).getChildAt(i);
    }

    /**
     * Joins each message logged under the host activity's tag, one per line, so callers can match
     * the last line with endsWith or search the whole log with contains.
     */
    private static String hostLog() {
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameActivity")) log.append(item.msg).append('\n');
        return log.toString();
    }

    /**
     * Waits for a login of this type and checks what follows it: user saved, host told, float
     * ball shown, login dialogs closed.
     */
    private LoginResultBean.DataBean loggedIn(String type) {
        // The flag is static and set once the login completes, so waiting on it is the first step
        // for every login type.
        await(() -> LoginManager.isLoggedIn);
        // Lets work still queued after the flag flips run before storage, log and dialogs are
        // checked.
        settle();
        LoginResultBean.DataBean user = MMKVUtils.getUserInfo();
        assertEquals(type, user.type);
        // The user just logged in must head the saved-account list, which the fast-login dialog
        // reads.
        assertEquals(user.account, MMKVUtils.getFirstUserInfo().account);
        // endsWith requires the host's login message to be the newest host log line, not just
        // present somewhere.
        assertTrue(hostLog().endsWith("logged in: " + user.show_account + "\n"));
        // Clearing here means later hostLog checks in the same test see only lines logged after
        // this login.
        ShadowLog.clear();
        TextView ball = FloatBallHelper.get().floatBall;
        // Comparing the context with the current activity catches a ball still bound to an
        // activity finished by restart.
        assertTrue(ball.getContext() == activity && ball.getVisibility() == View.VISIBLE);
        // The class name is the assertion message, so a failure names the dialog left open.
        for (Class<?> c : new Class<?>[]{LoginDialog.class, AccountLoginDialog.class, AccountRegisterDialog.class, PhoneLoginDialog.class, FastLoginDialog.class}) {
            assertFalse(c.getSimpleName(), showing(c));
        }
        return user;
    }

    /**
     * The game started again on the same device: saved data stay, the process state is new.
     */
    private void restart() {
        // Closes the SDK-tracked activities before the host activity is destroyed, so no dialog or
        // activity carries over into the next start.
        ActivityNavigator.finishAll();
        controller.pause().stop().destroy();
        ShadowLog.clear();
        // These statics outlive the activity in the same JVM; left true, the start sequence would
        // be skipped and the await below would pass at once.
        SdkState.sdkReady = SdkState.initFinished = SdkState.loginRestored = SdkState.visitorLogin = false;
        LoginManager.isLoggedIn = false;
        AppUpdateDialog.checkingVersion = false;
        controller = Robolectric.buildActivity(GameActivity.class);
        activity = controller.get();
        // setup takes the new activity through create, start and resume, which begins SDK
        // initialisation again.
        controller.setup();
        await(() -> SdkState.sdkReady);
    }

    /**
     * ClickUtils keeps the last tap of an earlier test, on a clock that starts again with each
     * test; a zero-length check moves it to now.
     */
    @Test
    public void loginPageSecondaryListBackDebugAndService() {
        Dialog page = loginPage();
        assertEquals(View.GONE, view(page, "iv_back").getVisibility());
        // The secondary list holds a single row, and the back arrow appears only while it is
        // shown.
        click(page, "tv_more_login_type");
        RecyclerView list = view(page, "recyclerView");
        assertEquals(1, list.getChildCount());
        assertEquals(View.VISIBLE, view(page, "iv_back").getVisibility());
        click(page, "iv_back");
        // Back brings the three primary login types back without closing the login page.
        assertEquals(3, list.getChildCount());
        assertTrue(showing(LoginDialog.class));

        // Five logo taps toggle the static debug flag; the old value is put back so later tests
        // start with it.
        boolean debug = LogTool.isDebug;
        for (int i = 0; i < 5; i++) view(page, "iv_logo").performClick();
        assertEquals(!debug, LogTool.isDebug);
        LogTool.isDebug = debug;

        click(page, "tv_service");
        dialog(ContactServiceDialog.class);
    }

    @Test
    public void registerRefusesBadInputThenLogsIn() {
        row(loginPage(), 0).performClick();
        click(dialog(AccountLoginDialog.class), "tv_register");
        Dialog register = dialog(AccountRegisterDialog.class);
        // An empty form is refused first, then a three-letter account, then a password with
        // symbols; none of them reaches the server.
        click(register, "tv_register");
        assertEquals(string("aw_please_input_account"), toast());
        type(register, "et_account", "abc");
        type(register, "et_pw", "pass123");
        click(register, "tv_register");
        assertEquals(string("aw_account_lenght_hint"), toast());
        type(register, "et_account", "player1");
        type(register, "et_pw", "pa$$");
        click(register, "tv_register");
        assertEquals(string("aw_pw_format_hint"), toast());
        assertNull(server.user("player1"));

        type(register, "et_pw", "pass123");
        click(register, "tv_register");
        assertEquals("player1", loggedIn("LOGIN_USER").account);
        // The server stores the MD5 of the password, not the typed text.
        assertEquals(MD5Util.md5Encode("pass123"), server.user("player1").getString("pwd"));
    }

    @Test
    public void accountLoginSendsMd5AndShowsTheServerError() {
        Dialog page = loginPage();
        // Registers player2 straight through the service, so this test covers only the login
        // dialog; the empty callback ignores the reply.
        AccountAliasService.post("/user/register", AccountAliasService.params("account", "player2", "pwd", MD5Util.md5Encode("pass123")),
                LoginResultBean.class, new ResultCallback<>());
        await(() -> server.user("player2") != null);
        row(page, 0).performClick();
        Dialog login = dialog(AccountLoginDialog.class);
        type(login, "et_account", "player2");
        type(login, "et_pw", "wrong12");
        click(login, "tv_login");
        // The reply arrives asynchronously, and its error message is shown as the toast word for
        // word.
        await(() -> "wrong password".equals(toast()));
        assertFalse(LoginManager.isLoggedIn);
        type(login, "et_pw", "pass123");
        click(login, "tv_login");
        assertEquals("player2", loggedIn("LOGIN_USER").account);
    }

    @Test
    public void visitorLogsInByOneTapAndOnStartWhenAllowed() {
        row(loginPage(), 2).performClick();
        String account = loggedIn("LOGIN_VISITOR").account;
        MMKVUtils.logOut();
        // With visitor_login set to 1 and no saved token, the next start logs in as a visitor
        // without a tap and reuses the earlier visitor account.
        server.config.put("visitor_login", 1);
        restart();
        assertEquals(account, loggedIn("LOGIN_VISITOR").account);
    }

    @Test
    public void phoneLoginSendsCodeWithCountdownAndLogsInByCodeOrPassword() {
        Dialog page = loginPage();
        row(page, 1).performClick();
        Dialog phone = dialog(PhoneLoginDialog.class);
        // The phone dialog opens at the same window width as the login page it replaces.
        assertEquals(page.getWindow().getAttributes().width, phone.getWindow().getAttributes().width);
        type(phone, "et_phone", "13800000001");
        click(phone, "tv_send");
        await(() -> "60s".equals(((TextView) view(phone, "tv_send")).getText().toString()));
        assertFalse(view(phone, "tv_send").isEnabled());
        // Idling the main looper by one second advances the countdown by exactly one step, from
        // 60s to 59s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("59s", ((TextView) view(phone, "tv_send")).getText().toString());
        String code = server.lastCode("13800000001");
        // Picks a six-digit code that must differ from the one sent, so the first try always
        // fails.
        type(phone, "et_verify", code.equals("111111") ? "222222" : "111111");
        click(phone, "tv_login");
        await(() -> "wrong or expired verification code".equals(toast()));
        type(phone, "et_verify", code);
        click(phone, "tv_login");
        assertEquals("p13800000001", loggedIn("LOGIN_PHONE").account);

        // Gives the phone user a password on the server so the password mode of the same dialog
        // can log in.
        server.user("p13800000001").put("pwd", MD5Util.md5Encode("pass123"));
        AwSDK.logout();
        dialog(FastLoginDialog.class);
        new PhoneLoginHandler().startLogin(5000);
        Dialog byPassword = dialog(PhoneLoginDialog.class);
        type(byPassword, "et_phone", "13800000001");
        // This button switches the dialog from verification code to password entry before the
        // password is typed.
        click(byPassword, "bt_pd_login");
        type(byPassword, "et_pw", "pass123");
        click(byPassword, "tv_login");
        assertEquals("p13800000001", loggedIn("LOGIN_PHONE_PWD").account);
    }

    @Test
    public void weChatLoginNeedsWeChatThenLogsInWithItsCode() {
        // A WeChat app id in the config lets the secondary list offer WeChat as its only row.
        server.config.put("wx_app_id", "wx0123456789");
        Dialog page = loginPage();
        click(page, "tv_more_login_type");
        row(page, 0).performClick();
        assertEquals(string("aw_wx_not_install"), toast());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Once the WeChat package is installed in the shadow package manager, the same row starts
        // WeChat's activity instead of showing the toast.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        row(page, 0).performClick();
        Intent auth = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", auth.getComponent().getPackageName());
        // The server turns the code "code1" into the account "wx_code1", which the login must end
        // with.
        weChatAnswers("code1", "login");
        assertEquals("wx_code1", loggedIn("LOGIN_WEIXIN").account);
    }

    @Test
    public void savedAccountsAreListedPickedDeletedAndLoggedIn() {
        startLoggedIn();
        String visitor = MMKVUtils.getUserInfo().account;
        // Saved after the visitor, "ghost" is the newest record, so the fast-login dialog shows it
        // first and the list reads ghost, gone, visitor.
        for (String name : new String[]{"gone", "ghost"}) {
            LoginResultBean.DataBean ghost = new LoginResultBean.DataBean();
            ghost.account = ghost.show_account = name;
            ghost.type = "LOGIN_USER";
            MMKVUtils.saveUserInfo(ghost, 1);
        }
        MMKVUtils.logOut();
        restart();
        Dialog fast = dialog(FastLoginDialog.class);
        TextView account = view(fast, "tv_account");
        assertEquals("ghost", account.getText().toString());
        // Other login opens the login page while the fast-login dialog object stays usable for the
        // steps below.
        click(fast, "tv_other_login");
        dialog(LoginDialog.class);

        click(fast, "rl_tag");
        RecyclerView list = view(fast, "recyclerView");
        assertEquals(3, list.getChildCount());
        // Row 1 is "gone"; its delete icon removes the saved record as well as the row.
        row(fast, 1).findViewById(ResourceUtil.getId(activity, "iv_delete")).performClick();
        assertNull(MMKVUtils.getUserInfo("gone"));
        // the shown account's record is gone meanwhile: logging in with it drops its row
        MMKVUtils.deleteUserInfo("ghost");
        click(fast, "iv_select");
        click(fast, "tv_login");
        assertEquals(string("aw_account_no_exist"), toast());
        // After the failed login, only the visitor row is left, at index 0.
        assertEquals(1, list.getChildCount());
        row(fast, 0).performClick();
        assertEquals(visitor, account.getText().toString());
        click(fast, "tv_login");
        // A saved account logs in by fast login, so the type is LOGIN_USER even for the visitor's
        // account.
        assertEquals(visitor, loggedIn("LOGIN_USER").account);
    }

    @Test
    public void savedTokenLogsInOnStart() {
        startLoggedIn();
        String token = MMKVUtils.getToken();
        restart();
        // A second start with a saved token logs in by itself and keeps the same token.
        assertEquals(token, loggedIn("LOGIN_VISITOR").token);
    }

    @Test
    public void withTheLoginSwitchOffTheLoginIsRestoredOnce() {
        server.config.put("login_switch", 0);
        startGame(false);
        settle();
        LoginApi.login(null, null, null, null, "LOGIN_VISITOR", true);
        await(() -> LoginManager.isLoggedIn);
        // A second login call while already logged in must not log the user out first.
        AwSDK.login();
        settle();
        assertFalse(hostLog().contains("logged out"));
    }

    @Test
    public void refusedOrExpiredTokenLogsOutToTheLoginPage() {
        LoginResultBean.DataBean user = new LoginResultBean.DataBean();
        user.account = user.show_account = "old";
        user.token = "expired";
        user.type = "LOGIN_USER";
        MMKVUtils.saveUserInfo(user, 1);
        // The server now refuses this token as expired, so the start shows the fast-login dialog
        // with the login-lost toast, clears the saved token and reports logout status 2.
        server.expireToken("expired");
        startGame(false);
        dialog(FastLoginDialog.class);
        assertEquals(string("aw_login_lose"), toast());
        assertEquals("", MMKVUtils.getToken());
        assertTrue(hostLog().contains("logged out, status 2"));

        // A token the server does not know gets the same logout, but the toast shows the server's
        // own message.
        user.token = "unknown";
        MMKVUtils.saveUserInfo(user, 1);
        restart();
        dialog(FastLoginDialog.class);
        assertEquals("unknown token", toast());
        assertEquals("", MMKVUtils.getToken());
        assertTrue(hostLog().contains("logged out, status 2"));
    }

    @Test
    public void afterLoginRealNameAndPendingOrderChecks() {
        server.config.put("real_name_switch", 1);
        PayData pending = new PayData();
        pending.setSdkOrderNum("SDK0");
        // An order saved before login is queried once after login, which raises its query count
        // from 0 to 1.
        MMKVUtils.savePayIndent(pending);
        row(loginPage(), 2).performClick();
        loggedIn("LOGIN_VISITOR");
        dialog(RealNameDialog.class);
        await(() -> MMKVUtils.getPayIndent().getQueryNum() == 1);
    }

    @Test
    public void switchAccountLogsOutAndTheNextLoginChecksTheVersionAgain() {
        startLoggedIn();
        assertFalse(LoginManager.requireLogin());
        // A newer version on the server is seen only when the next login checks the version again.
        server.setVersion(999, "9.9.9", server.filePath, "new", 1, 0);
        LoginSwitcher.switchAccount();
        Dialog fast = dialog(FastLoginDialog.class);
        assertFalse(LoginManager.isLoggedIn);
        assertTrue(hostLog().contains("logged out, status 3"));
        assertEquals(View.GONE, FloatBallHelper.get().floatBall.getVisibility());
        // While logged out, pay only shows the not-logged-in toast and opens no pay dialog.
        AwSDK.pay(new PayData());
        assertEquals(string("aw_no_login"), toast());
        assertFalse(showing(PayDialog.class));

        click(fast, "iv_select");
        click(fast, "tv_login");
        loggedIn("LOGIN_USER");
        dialog(AppUpdateDialog.class);
    }
}
