/*
 * Covers the start of the game against the server. This includes the config fetch and its retry,
 * the no-network hint and the privacy agreement. It also covers the version check with its update
 * dialog and download, then notices, rank banners and the bind-phone prompt, plus exit and event
 * upload. Each test sets the server's config, notices, ranks or version first, then starts with
 * launch, startGame or startLoggedIn. It then waits on dialogs and on static flags such as
 * SdkState.sdkReady and NoticeDialog.ready, which mark how far the start got.
 */
package com.jxywl.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jxywl.sdk.bean.ProgressBean;
import com.jxywl.sdk.bean.SdkConfigBean;
import com.jxywl.sdk.example.GameActivity;
import com.jxywl.sdk.callback.ExitListener;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.download.DownloadDbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import api.AccountAliasService;
import app.dialog.AppUpdateDialog;
import app.dialog.BindPhoneDialog;
import app.dialog.ExitDialog;
import app.dialog.IndulgeHintDialog;
import app.dialog.LoginDialog;
import app.dialog.NetworkHintDialog;
import app.dialog.NoticeDialog;
import app.dialog.PayConfig;
import app.dialog.PrivacyAgreementDialog;
import app.dialog.RankBannerDialog;
import app.dialog.RealNameDialog;
import app.dialog.RegainConfigDialog;
import app.dialog.RegainVersionDialog;
import app.dialog.SdkState;
import sdk.login.LoginManager;

public class StartupTest extends SdkTestBase {

    /**
     * The fast-click guard keeps the last tap of an earlier test, whose clock started at the same
     * time as this one's: the guard takes this start, and the clock moves a second on.
     */
    private void launch() {
        MMKVUtils.saveSdkConfig(new SdkConfigBean.DataBean());
        controller.setup();
    }

    private static String text(Dialog dialog, String id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    /**
     * Looks up an uploaded event by name. The lock on server is held because other threads add to
     * its event list.
     */
    private boolean uploaded(String event) {
        synchronized (server) {
            return server.events.stream().anyMatch(e -> event.equals(((JSONObject) e).getString("event")));
        }
    }

    /**
     * Builds a notice with its type, title, image URL and display frequency.
     */
    private static JSONObject notice(String type, String title, String pic, String freq) {
        JSONObject notice = new JSONObject();
        notice.put("type", type);
        notice.put("title", title);
        notice.put("pic", pic);
        notice.put("freq", freq);
        return notice;
    }

    private void version(String url, int updateType, int noticeMode) {
        // Offers version "2.0" with code 1000, which the check treats as an update. As the tests
        // show, updateType 2 makes the update forced and hides cancel. noticeMode is the number of
        // days between prompts, and 0 prompts at once.
        server.setVersion(1000, "2.0", url, "fixes", updateType, noticeMode);
    }

    private File download(String url) {
        // Downloading in the app instead of the browser needs openInBrowser off, mounted external
        // storage and the write permission.
        AppUpdateDialog.openInBrowser = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        version(url, 1, 0);
        // This is the path where the download is expected to land: awsdk/download/game_2.0.apk
        // under external storage.
        File file = new File(Environment.getExternalStorageDirectory() + "/awsdk/download", "game_2.0.apk");
        // The folder is made now so that a test can write a partial file there before the start.
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Builds a stored zip (level 0) with one 4096-byte entry of zeros. The stored entry keeps the
     * file longer than the byte offsets 100 and 200 that the resume check reads.
     */
    private static byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[4096]);
        }
        return bytes.toByteArray();
    }

    @Test
    public void initFetchesAndAppliesTheConfig() {
        server.config.put("login_type1", Arrays.asList("LOGIN_PHONE"));
        server.config.put("pay_type", Arrays.asList("PAY_ALIPAY"));
        server.config.put("aw_coin_switch", 2);
        // login_switch 0 turns LoginManager.loginEnabled off.
        server.config.put("login_switch", 0);
        server.config.put("logo", "aw_icon_pass");
        server.config.put("gift_code", "GIFT7");
        server.config.put("indulge_hint", "rest now");
        server.config.getJSONObject("kefu").put("qq", "12345");
        startGame(false);
        assertEquals(Arrays.asList("LOGIN_PHONE"), Constants.LOGIN_TYPE_LIST1);
        assertEquals(Arrays.asList("PAY_ALIPAY"), Constants.PAY_TYPE_LIST);
        assertEquals(2, PayConfig.awCoinSwitch);
        assertFalse(LoginManager.loginEnabled);
        assertTrue(BindPhoneDialog.enabled);
        // The privacy URL is derived from the base URL, so it follows the server's address.
        assertEquals(Constants.BASE_URL + "/page/privacy", Constants.PRIVACY_URL);
        assertEquals("12345", Constants.KEFU_BEAN.qq);
        assertEquals("aw_icon_pass", Constants.LOGO_RES);
        assertEquals("GIFT7", Constants.GIFT_CODE);
        assertEquals("rest now", IndulgeHintDialog.hintMessage);
        assertEquals(server.config.getString("real_name_hint"), RealNameDialog.hintHtml);
    }

    @Test
    public void aFailedConfigIsFetchedAgainByTheRegainDialog() {
        // With failConfig set, the config request fails and RegainConfigDialog appears. A retry
        // while it still fails toasts and keeps the dialog. A retry after clearing it finishes the
        // start and opens the login page.
        server.failConfig = true;
        launch();
        Dialog regain = dialog(RegainConfigDialog.class);
        click(regain, "tv_regain");
        // The retry's answer arrives asynchronously, so settle lets it land before the toast is
        // read.
        settle();
        assertEquals("config unavailable", toast());
        assertTrue(regain.isShowing());
        server.failConfig = false;
        click(regain, "tv_regain");
        await(() -> !showing(RegainConfigDialog.class) && SdkState.sdkReady);
        dialog(LoginDialog.class);
    }

    @Test
    public void withoutNetworkTheHintWaitsForOne() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network at start brings up NetworkHintDialog. The original network info is
        // kept so it can be restored.
        shadowOf(manager).setActiveNetworkInfo(null);
        launch();
        Dialog hint = dialog(NetworkHintDialog.class);
        // A retry while still offline toasts and leaves the hint open.
        click(hint, "tv_regain");
        assertEquals(string("aw_net_fail_hint"), toast());
        assertTrue(hint.isShowing());
        shadowOf(manager).setActiveNetworkInfo(network);
        click(hint, "tv_regain");
        await(() -> SdkState.sdkReady);
        assertFalse(hint.isShowing());
        dialog(LoginDialog.class);

        // the game started again, offline: the hint comes on the new activity
        controller.pause().stop().destroy();
        // A new activity started offline must get its own hint. The dialog's base context is
        // checked to be the new activity, not the destroyed one.
        shadowOf(manager).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(GameActivity.class);
        activity = controller.get();
        controller.setup();
        assertSame(activity, ((ContextWrapper) dialog(NetworkHintDialog.class).getContext()).getBaseContext());
    }

    @Test
    public void agreeingToThePrivacyAgreementSavesTheConfigAndAsksForPermissions() {
        startGame(true);
        Dialog privacy = dialog(PrivacyAgreementDialog.class);
        TextView hint = view(privacy, "tv_hint");
        Spanned spanned = (Spanned) hint.getText();
        // Three clickable links are expected, in the order of urls. Each is wrapped in 《 》 and
        // opens its URL with an ACTION_VIEW Intent.
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        List<String> urls = Arrays.asList(Constants.CHILDREN_URL, Constants.AGREEMENT_URL, Constants.PRIVACY_URL);
        for (int i = 0; i < 3; i++) {
            String link = spanned.subSequence(spanned.getSpanStart(links[i]), spanned.getSpanEnd(links[i])).toString();
            assertTrue(link, link.startsWith("《") && link.endsWith("》"));
            links[i].onClick(hint);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(urls.get(i), intent.getDataString());
        }
        Boolean[] agreed = {null};
        AwSDK.mPrivacyListener = agree -> agreed[0] = agree;
        // Agreeing saves the config, shows a popup, asks for READ_PHONE_STATE and uploads the
        // agree event.
        click(privacy, "tv_agree");
        assertNotNull(MMKVUtils.getSdkConfig());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        await(() -> uploaded("app_agreement_privacy_click_agree"));
        // The permission answer, passed in through AwSDK.onRequestPermissionsResult, closes the
        // popup, tells the listener true and lets the login page open.
        AwSDK.onRequestPermissionsResult(1025, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        assertFalse(popup.isShowing());
        assertEquals(true, agreed[0]);
        dialog(LoginDialog.class);
    }

    @Test
    public void rejectingThePrivacyAgreementTellsTheHostAndExits() {
        startGame(true);
        Dialog privacy = dialog(PrivacyAgreementDialog.class);
        Boolean[] agreed = {null};
        AwSDK.mPrivacyListener = agree -> agreed[0] = agree;
        // Rejecting tells the listener false and saves no config. The exit is delayed: nothing has
        // exited after 900 ms, and status 0 comes by 2000 ms in total.
        click(privacy, "tv_reject");
        assertEquals(false, agreed[0]);
        assertNull(MMKVUtils.getSdkConfig());
        assertNull(exitStatus(() -> ShadowLooper.idleMainLooper(900)));
        assertEquals(Integer.valueOf(0), exitStatus(() -> ShadowLooper.idleMainLooper(1100)));
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogWhoseUpdateOpensTheBrowser() {
        // updateType 1 with noticeMode 0 shows the update at once, with a cancel button. Update
        // opens the URL in a browser, since openInBrowser is true after setup.
        version("https://example.com/game.apk", 1, 0);
        startGame(false);
        Dialog update = dialog(AppUpdateDialog.class);
        assertEquals(string("aw_find_new_version") + "：v2.0", text(update, "tv_title"));
        assertEquals("fixes", text(update, "tv_msg"));
        click(update, "tv_update");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.com/game.apk", intent.getDataString());
        // Notices stay held while the update dialog is open and go on once it is cancelled.
        assertFalse(NoticeDialog.ready);
        click(update, "tv_cancel");
        await(() -> NoticeDialog.ready);
    }

    @Test
    public void theUpdateDialogWaitsNoticeModeDaysAndAForcedUpdateHasNoCancel() {
        // now is in seconds. With noticeMode 3, a prompt 2 days ago is too recent, so the start
        // goes on without the dialog. A prompt 4 days ago is old enough, and updateType 2 hides
        // cancel.
        long now = System.currentTimeMillis() / 1000;
        version("https://example.com/game.apk", 2, 3);
        MMKVUtils.resetShowVersionDialogTime(now - 2 * 24 * 3600);
        startGame(false);
        await(() -> NoticeDialog.ready);
        assertFalse(showing(AppUpdateDialog.class));
        MMKVUtils.resetShowVersionDialogTime(now - 4 * 24 * 3600);
        AccountAliasService.checkVersion();
        Dialog update = dialog(AppUpdateDialog.class);
        assertEquals(View.GONE, view(update, "tv_cancel").getVisibility());
        // Showing the dialog records the current time as the last prompt.
        assertTrue(MMKVUtils.getLastShowVersionDialogTime() >= now);
    }

    @Test
    public void theUpdateIsDownloadedIntoTheDbAndHandedToTheInstaller() throws Exception {
        server.file = apk();
        File file = download(Constants.BASE_URL + server.filePath);
        // With install permission granted, the finished download goes to the installer as an
        // ACTION_VIEW Intent on the file.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        startGame(false);
        Dialog update = dialog(AppUpdateDialog.class);
        assertEquals(AppUpdateDialog.promptText, text(update, "tv_update"));
        click(update, "tv_update");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(file.getAbsolutePath(), intent.getData().getPath());
        // The download DB keeps size and progress by file name. When both equal the file length,
        // the download is complete.
        ProgressBean row = new DownloadDbHelper(activity).findProgressByFileName(file.getName());
        assertEquals(server.file.length, row.size);
        assertEquals(row.size, row.progress);
        assertEquals(AppUpdateDialog.installText, text(update, "tv_update"));
    }

    @Test
    public void aPartialDownloadResumesAndAStalledOneStartsAgain() throws Exception {
        server.file = apk();
        File file = download(Constants.BASE_URL + server.filePath);
        // 100 zero bytes already lie in the file. The download resumes after them, so byte 0 is
        // still zero while byte 200 matches the server's file. Without install permission, the
        // user is sent to the unknown-sources settings.
        Files.write(file.toPath(), new byte[100]);
        startGame(false);
        Dialog update = dialog(AppUpdateDialog.class);
        click(update, "tv_update");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());
        byte[] got = Files.readAllBytes(file.toPath());
        assertEquals(server.file.length, got.length);
        assertEquals(0, got[0]);
        assertEquals(server.file[200], got[200]);
        update.dismiss();

        List<Socket> connections = new CopyOnWriteArrayList<>();
        // This socket on loopback accepts connections but never answers. Its accept loop ends when
        // closing the socket makes accept throw.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) connections.add(silent.accept());
                } catch (IOException ignored) {
                }
            }).start();
            // The file is deleted so that this download starts from nothing.
            file.delete();
            version("http://127.0.0.1:" + silent.getLocalPort() + "/game.apk", 1, 0);
            AccountAliasService.checkVersion();
            Dialog stalled = dialog(AppUpdateDialog.class);
            click(stalled, "tv_update");
            // A second connection shows that the stalled download gave up and started again.
            await(() -> connections.size() >= 2);
            stalled.dismiss();
            ShadowLooper.idleMainLooper();
            // The accepted connections are closed so that the download threads blocked on them
            // end.
            for (Socket socket : connections) socket.close();
        }
    }

    @Test
    public void aFailedVersionCheckOffersARetryOrGoesOn() throws Exception {
        startGame(false);
        await(() -> NoticeDialog.ready);
        // ready is reset so that the cancel below can be seen to set it again.
        NoticeDialog.ready = false;
        // With the server stopped, the version check fails and offers RegainVersionDialog. Cancel
        // goes on with the start, and regain checks again.
        server.stop();
        AccountAliasService.checkVersion();
        click(dialog(RegainVersionDialog.class), "tv_cancel");
        assertTrue(NoticeDialog.ready);
        AccountAliasService.checkVersion();
        Dialog regain = dialog(RegainVersionDialog.class);
        // start returns a fresh address, so BASE_URL is set again before the retry.
        Constants.BASE_URL = server.start();
        version("https://example.com/game.apk", 1, 0);
        click(regain, "tv_regain");
        dialog(AppUpdateDialog.class);
    }

    @Test
    public void noticesThenRankBannersThenTheBindPhonePromptFollowTheGameStart() {
        // The once-per-day text notice comes first, then an image notice, then the rank banner and
        // last the bind-phone prompt.
        server.notices.addAll(Arrays.asList(notice("TEXT", "Maintenance", null, "ONCE_PER_DAY"),
                notice("IMAGE", "", "", "EVERY_TIME"), notice("IMAGE", "", Constants.BASE_URL + "/pic.png", "EVERY_TIME")));
        JSONObject banner = new JSONObject();
        banner.put("img_normal", Constants.BASE_URL + "/rank.png");
        server.ranks.add(banner);
        startLoggedIn();
        Dialog text = dialog(NoticeDialog.class);
        assertEquals("Maintenance", text(text, "tv_title"));
        click(text, "tv_exit");
        // Closing the once-per-day text notice stores the time it was checked.
        assertTrue(MMKVUtils.getTextLastCheckedTime() > 0);
        Dialog image = dialog(NoticeDialog.class);
        // The image notice is recognised by its iv_rank view.
        assertNotNull(image.findViewById(com.jxywl.sdk.util.ResourceUtil.getId(activity, "iv_rank")));
        click(image, "iv_close");
        click(dialog(RankBannerDialog.class), "iv_close");
        dialog(BindPhoneDialog.class);
    }

    @Test
    public void theBindPhonePromptDoesNotComeOverTheRealNameCheck() {
        // With the real-name check on, RealNameDialog opens after login.
        server.config.put("real_name_switch", 1);
        JSONObject banner = new JSONObject();
        banner.put("img_normal", Constants.BASE_URL + "/rank.png");
        server.ranks.add(banner);
        startLoggedIn();
        dialog(RealNameDialog.class);
        // The rank list has loaded, yet neither the banner nor the bind-phone prompt comes over
        // the open real-name check.
        await(() -> RankBannerDialog.rankList != null);
        assertFalse(showing(RankBannerDialog.class));
        assertFalse(showing(BindPhoneDialog.class));
    }

    @Test
    public void aTickedNoticeIsSkippedForTheDayAndACloseServerNoticeExits() {
        // A TEXT notice with an empty title falls back to the aw_notice title and offers a "don't
        // show again" box. A CLOSESERVER notice follows it.
        server.notices.addAll(Arrays.asList(notice("TEXT", "", null, "EVERY_TIME"), notice("CLOSESERVER", "", null, "EVERY_TIME")));
        startLoggedIn();
        Dialog text = dialog(NoticeDialog.class);
        assertEquals(string("aw_notice"), text(text, "tv_title"));
        assertEquals(View.VISIBLE, view(text, "layout_not_show").getVisibility());
        // The box is ticked before closing, so this notice is skipped for the day.
        click(text, "iv_select");
        click(text, "tv_exit");
        Dialog closing = dialog(NoticeDialog.class);
        assertEquals(string("aw_close_server_notice"), text(closing, "tv_title"));
        assertEquals(string("aw_exit_game"), text(closing, "tv_exit"));
        // The close-server notice's exit button quits the game with status 0.
        assertEquals(Integer.valueOf(0), exitStatus(() -> click(closing, "tv_exit")));
        settle();
        // Clearing these flags lets onEnterGameMain run the notice check again. The ticked text
        // notice is skipped and the close-server notice comes straight back.
        NoticeDialog.checkPending = NoticeDialog.pendingDialogsShown = false;
        NoticeDialog.onEnterGameMain();
        assertEquals(string("aw_close_server_notice"), text(dialog(NoticeDialog.class), "tv_title"));
    }

    @Test
    public void exitCancelAndConfirmTellTheHost() {
        startGame(false);
        List<String> told = new ArrayList<>();
        ExitListener listener = new ExitListener() {
            @Override
            public void onCancel() {
                told.add("cancel");
            }

            @Override
            public void onSuccess() {
                told.add("success");
            }
        };
        // Cancel closes the dialog and tells the host. Confirm then exits with status 0, so the
        // listener hears "cancel" then "success".
        AwSDK.exit(listener);
        click(dialog(ExitDialog.class), "tv_cancel");
        assertFalse(showing(ExitDialog.class));
        AwSDK.exit(listener);
        Dialog exit = dialog(ExitDialog.class);
        assertEquals(Integer.valueOf(0), exitStatus(() -> click(exit, "tv_confirm")));
        assertEquals(Arrays.asList("cancel", "success"), told);
    }

    @Test
    public void savedEventsAreUploaded() {
        startGame(false);
        // A saved event is uploaded, and once the upload is done the local store is emptied.
        MMKVUtils.saveEventData("app_test_event");
        AccountAliasService.uploadEvents(null);
        await(() -> uploaded("app_test_event"));
        await(() -> MMKVUtils.getEventData().events.isEmpty());
    }
}
