/*
 * Shows an app-update dialog from version-check data and optionally downloads and installs the new
 * APK. showUpdateDialog throttles the dialog by notice_mode days, builds it, and chooses the
 * button label from any finished download recorded by DownloadDbHelper. The update button then
 * either opens the URL in a browser or requests storage permission and calls startDownload.
 * startDownload runs a DownloadManager whose callbacks store the latest ProgressBean, while a
 * one-second scheduled task turns that bean into percent and speed text and restarts the download
 * after five zero-speed ticks. The static flags checkingVersion and dialogShowing are shared
 * across instances, and dismissing the dialog hands control to the real-name, indulge-hint or
 * notice flow.
 */
package app.dialog;

import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.CheckVersionBean;
import com.jxywl.sdk.bean.ProgressBean;
import com.jxywl.sdk.floatball.FloatBallHelper;
import com.jxywl.sdk.util.AppExecutors;
import com.jxywl.sdk.util.BigDecimalUtil;
import com.jxywl.sdk.util.ClickUtils;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.MainLooper;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;
import com.jxywl.sdk.util.download.DownloadDbHelper;
import com.jxywl.sdk.util.download.DownloadManager;
import com.jxywl.sdk.util.download.InstallApkUtil;
import com.jxywl.sdk.util.fastjson.FastJsonUtils;
import com.jxywl.sdk.util.permissions.OnPermission;
import com.jxywl.sdk.util.permissions.XXPermissions;

import java.io.File;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import api.AccountAliasService;
import base.CustomDialog;

/**
 * 描述：更新对话框
 */
public class AppUpdateDialog {
    /**
     * These labels are resolved once at class load and serve both as button text and as the value
     * setButtonText compares against.
     */
    public static final String promptText = ResourceUtil.getString("aw_promptly_update");
    public static final String continueText = ResourceUtil.getString("aw_continue_update");
    public static final String installText = ResourceUtil.getString("aw_go_install");
    public CustomDialog dialog;
    public TextView speedText;
    public TextView percentText;
    public TextView updateButton;
    public LinearLayout buttonLayout;
    public RelativeLayout percentLayout;
    public ProgressBar progressBar;

    public DownloadManager downloadManager;
    public File apkFile;

    public String apkFileName;
    public String apkPath;
    public String updateUrl;

    /**
     * While this is true, apkFileName and apkFile are never assigned, so checkLocalApk returns at
     * once and a click opens update_url in a browser when Kits.Empty.check(apkPath) holds.
     */
    public static boolean openInBrowser = true;
    public static boolean showService;

    public static volatile boolean checkingVersion;
    public static volatile boolean dialogShowing;

    public final void showUpdateDialog(final CheckVersionBean.DataBean dataBean) {
        dismissDialog();
        updateUrl = dataBean.update_url;
        String versionName = dataBean.version_name;
        if (Kits.Empty.check(updateUrl)) {
            LogTool.e("updateUrl is null !!!");
            return;
        }

        //更新提醒策略
        long lastTime = MMKVUtils.getLastShowVersionDialogTime();
        // The time is in seconds, the same unit saved by resetShowVersionDialogTime below and
        // compared against lastTime.
        long currentTime = System.currentTimeMillis() / 1000;
        int showDays = dataBean.notice_mode;
        if (showDays > 0) {
            // Example: notice_mode 3 and a last show at 1000 give 3*86400+1000 = 260200, so a
            // currentTime of 200000 returns early; the long cast keeps large day counts from
            // overflowing int arithmetic.
            long canShowTime = (long) showDays * 24 * 3600 + lastTime;
            // Returns until showDays days have passed since the last recorded show. A first show
            // (lastTime 0) or a notice_mode of 0 or less always goes on.
            if (lastTime > 0 && canShowTime > currentTime) {
                LogTool.e("更新提醒策略，不在提醒时间内");
                return;
            }
        }

        // The flag is set before the dialog exists and is cleared both by dismissDialog and by the
        // dismiss listener.
        dialogShowing = true;
        MMKVUtils.saveEventData("app_update_show");
        //记录最后一次展示升级对话框的时间
        MMKVUtils.resetShowVersionDialogTime(currentTime);
        final Activity mActivity = AwSDK.mActivity;
        dialog = new CustomDialog.Builder(mActivity, "aw_dialog_version_update",
                AppUpdateDialog.class.getName())
                .setWidth(Constants.IS_LANDSCAPE ? 400 : 340)
                .setOnClickListener(ResourceUtil.getId(mActivity, "tv_update"), (view1) -> {
                    // Repeated fast taps are ignored so that only one download or permission
                    // request starts.
                    if (ClickUtils.isFastClick()) {
                        return;
                    }
                    MMKVUtils.saveEventData("app_update_start");
                    checkLocalApk();
                    // checkLocalApk runs first so that a finished, intact download found in the
                    // database takes the install path instead of the browser.
                    if (Kits.Empty.check(apkPath) && openInBrowser) {
                        Kits.App.openBrowser(mActivity, dataBean.update_url);
                        return;
                    }
                    // startDownload runs only from the permission-granted callback; a denial only
                    // shows a toast.
                    requestStoragePermission();
                })
                .setOnClickListener(ResourceUtil.getId(mActivity, "tv_cancel"), (view) -> {
                    MMKVUtils.saveEventData("app_update_cancel");
                    dismissDialog();
                })
                .setOnClickListener(ResourceUtil.getId(mActivity, "iv_hint_msg"), (view) -> {
                    MMKVUtils.saveEventData("app_update_click_show_msg");
                    new DeviceInfoDialog().showDeviceInfo();
                })
                .setOnClickListener(ResourceUtil.getId(mActivity, "tv_start_consult"), (view) -> {
                    MMKVUtils.saveEventData("app_update_click_start_consult");
                    // A configured KEFU_MENU_URL takes priority and opens a web dialog; the
                    // service dialog is the fallback only when IS_SHOW_SERVICE_DIALOG is set, and
                    // otherwise nothing happens.
                    if (!Kits.Empty.check(Constants.KEFU_MENU_URL)) {
                        FloatBallHelper.get().showWebDialog(Constants.KEFU_MENU_URL);
                    } else if (Constants.IS_SHOW_SERVICE_DIALOG) {
                        new ContactServiceDialog().showServiceDialog(mActivity);
                    }
                })
                .build();

        dialog.show();
        // Returning true for the back key consumes it, so back never closes this dialog; with
        // update_type 2 the cancel button is hidden as well.
        dialog.setOnKeyListener((d, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        // Exactly one follow-up runs on dismissal, checked in order: the pending real-name dialog,
        // then the indulge hint, otherwise NoticeDialog.onGameReady. The download and the polling
        // task are then stopped so no further ticks update this dialog's views.
        dialog.setOnDismissListener(dialog -> {
            dialogShowing = false;
            if (RealNameDialog.pendingShow) {
                new RealNameDialog().showAuthDialog(null, false, "", false);
            } else if (IndulgeHintDialog.indulgeHintPending) {
                IndulgeHintDialog.show("");
            } else {
                NoticeDialog.onGameReady();
            }
            if (downloadManager != null) {
                downloadManager.cancel();
            }
            cancelProgressTask();
        });

        ((TextView) dialog.findViewById(ResourceUtil.getId(mActivity, "tv_title")))
                .setText(ResourceUtil.getString("aw_find_new_version") + "：v" + versionName);
        ((EditText) dialog.findViewById(ResourceUtil.getId(mActivity, "tv_msg")))
                .setText(dataBean.update_info);
        TextView cancelView = dialog.findViewById(ResourceUtil.getId(mActivity, "tv_cancel"));
        // An update_type of 2 hides the cancel button, leaving no button to skip the update.
        cancelView.setVisibility(dataBean.update_type == 2 ? View.GONE : View.VISIBLE);

        buttonLayout = dialog.findViewById(ResourceUtil.getId(mActivity, "layout_button"));
        percentLayout = dialog.findViewById(ResourceUtil.getId(mActivity, "layout_percent"));

        LinearLayout serviceLayout = dialog.findViewById(ResourceUtil.getId(mActivity, "layout_service"));
        serviceLayout.setVisibility(showService ? View.VISIBLE : View.GONE);

        speedText = dialog.findViewById(ResourceUtil.getId(mActivity, "tv_speed"));
        percentText = dialog.findViewById(ResourceUtil.getId(mActivity, "tv_percent"));
        progressBar = dialog.findViewById(ResourceUtil.getId(mActivity, "pb_download"));
        updateButton = dialog.findViewById(ResourceUtil.getId(mActivity, "tv_update"));

        // Example: for a URL ending in ".../game.apk" with version 1.2 the file name becomes
        // "game_1.2.apk"; the name is cut at the first dot, so "game.v2.apk" also yields "game".
        if (!openInBrowser) {
            //根据apk链接取文件名，并在后面加入版本号
            String[] urlParts = updateUrl.split("/");
            String name = urlParts[urlParts.length - 1].split("\\.")[0];
            apkFileName = name + "_" + versionName + ".apk";

            apkFile = new File(Environment.getExternalStorageDirectory() + "/awsdk/download", apkFileName);
            if (apkFile.exists() || apkFile.isFile()) {
                setButtonText(continueText);
            }
        }
        // A finished, intact local APK makes the button read "install"; otherwise it reads "update
        // now".
        checkLocalApk();
        if (Kits.Empty.check(apkPath)) {
            setButtonText(promptText);
        } else {
            setButtonText(installText);
        }
    }

    public final void startDownload() {
        // Any previous polling task is cancelled first so that only one ticker updates the views.
        cancelProgressTask();
        final Activity activity = AwSDK.mActivity;
        if (!Kits.isNetConnected(activity)) {
            ToastUtil.toast(ResourceUtil.getString("aw_net_fail_hint"));
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ToastUtil.toast(ResourceUtil.getString("aw_no_storeage_hint"));
            return;
        }
        // An already-complete APK goes straight to the install-permission step; a recorded path
        // that fails the integrity check is cleared, and the download starts again.
        if (!Kits.Empty.check(apkPath)) {
            if (InstallApkUtil.apkIsIntact(activity, apkPath)) {
                InstallApkUtil.checkPermission(activity, apkPath);
                return;
            } else {
                setButtonText(promptText);
                apkPath = "";
            }
        }
        showDownloadProgress();
        downloadManager = new DownloadManager(activity, new DownloadManager.HttpDownLoad() {
            @Override
            public void onError(Throwable throwable, int code) {
                // On failure the progress views are hidden and the button offers to continue.
                LogTool.e(throwable);
                apkPath = "";
                showButtons();
                setButtonText(continueText);
                ToastUtil.toast(ResourceUtil.getString("aw_install_fail_reinstall_hint"));
            }

            @Override
            public void onProgress(ProgressBean progressBean) {
                apkPath = "";
                mProgressBean = progressBean;
                // The first progress loaded from the database already includes earlier bytes while
                // lastProgressMb is 0. Resuming at 50 MB would otherwise show 50M/S for one tick,
                // so that tick's speed is not shown.
                if (progressBean.isFirstLocal) {//是否第一次获取本地数据库的进度
                    mSpeedSuppressed = true;
                }
            }

            @Override
            public void onSuccess(ProgressBean progressBean) {
                LogTool.e(FastJsonUtils.toJson(progressBean));
                showButtons();
                // The finished file must pass the integrity check before its path is kept and
                // installation is requested; otherwise the button returns to "update now".
                if (!InstallApkUtil.apkIsIntact(activity, progressBean.getPath())) {
                    setButtonText(promptText);
                    ToastUtil.toast(ResourceUtil.getString("aw_apk_fail_hint"));
                    return;
                }
                setButtonText(installText);
                apkPath = progressBean.getPath();
                InstallApkUtil.checkPermission(activity, apkPath);
            }
        });

        // The task first runs after one second and then once per second. Until the first progress
        // bean arrives, each tick counts as a zero-speed tick, so five silent seconds trigger a
        // restart.
        progressTask = AppExecutors.getInstance().scheduledExecutor()
                .scheduleWithFixedDelay(() -> {
                    if (mProgressBean == null) {
                        zeroSpeedCount++;
                        LogTool.e("mProgressBean is null!!!");
                        MainLooper.getInstance().post(() -> {
                            if (speedText != null) {
                                speedText.setText("0M/S");
                            }
                            retryIfStalled();
                        });
                        return;
                    }
                    long progressValue = mProgressBean.getProgress();
                    double totalValue = mProgressBean.getSize();
                    // Example: 30 MB of 120 MB gives 30/120*100 = 25 percent.
                    int progress = (int) (progressValue / totalValue * 100);
                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }
                    double progressMb = BigDecimalUtil.div(progressValue, 1024 * 1024, 2);
                    double totalMb = BigDecimalUtil.div(totalValue, 1024 * 1024, 2);
                    // Sizes are converted to MB with two decimals; speed is the change since the
                    // previous tick, so 12.50 followed by 13.75 shows 1.25M/S.
                    double speedMb = BigDecimalUtil.subDouble(progressMb, lastProgressMb);
                    MainLooper.getInstance().post(() -> {
                        if (percentText != null) {
                            percentText.setText(progressMb + "M/" + totalMb + "M");
                        }
                        LogTool.w("当前每秒下载速度：" + speedMb + "M/S");
                        if (speedText != null && !mSpeedSuppressed) {
                            speedText.setText(speedMb + "M/S");
                        }
                        // Suppression covers a single tick and is cleared right after it.
                        mSpeedSuppressed = false;
                        lastProgressMb = progressMb;
                        // A non-zero tick resets the counter, so it counts consecutive zero-speed
                        // ticks.
                        if (speedMb == 0) {
                            zeroSpeedCount++;
                        } else {
                            zeroSpeedCount = 0;
                        }
                        retryIfStalled();
                    });
                }, 1, 1, TimeUnit.SECONDS);

        restartDownload();
    }

    /**
     * These fields are shared between the executor thread, which reads them, and main-thread code
     * that writes them.
     */
    public volatile double lastProgressMb;
    public volatile int zeroSpeedCount;
    public boolean mSpeedSuppressed;
    public ProgressBean mProgressBean;
    public ScheduledFuture<?> progressTask;

    public final void requestStoragePermission() {
        XXPermissions.with(AwSDK.mActivity)
                .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        startDownload();
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        ToastUtil.toast(ResourceUtil.getString("aw_no_permission_hint"));
                    }
                });
    }

    public void setButtonText(String text) {
        // Setting any label other than "update now" also suppresses the next speed display.
        mSpeedSuppressed = !text.equals(promptText);
        if (updateButton != null) {
            updateButton.setText(text);
        }
    }

    public void showButtons() {
        if (buttonLayout != null) {
            buttonLayout.setVisibility(View.VISIBLE);
        }
        if (percentLayout != null) {
            percentLayout.setVisibility(View.GONE);
        }
        // Returning to the buttons stops polling and blanks the progress views.
        cancelProgressTask();
        resetProgressViews();
    }

    public void cancelProgressTask() {
        // The task is read into a local, so the null check and the cancel act on the same
        // reference; cancel(true) may interrupt a running tick.
        ScheduledFuture<?> task = progressTask;
        if (task != null) {
            task.cancel(true);
            progressTask = null;
        }
    }

    public final void dismissDialog() {
        dialogShowing = false;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public final void retryIfStalled() {
        // Five consecutive zero-speed ticks, about five seconds with no progress, trigger a fresh
        // download request.
        if (zeroSpeedCount >= 5) { //连续5秒下载进度为0，则重连
            LogTool.e("连续5秒下载进度为0，重连");
            restartDownload();
        }
    }

    public final void restartDownload() {
        // The counters are reset before the request, so the speed after a restart is measured from
        // zero.
        zeroSpeedCount = 0;
        lastProgressMb = 0;
        // The request is issued only while polling is active and a manager exists. startDownload
        // calls this after creating the task, which starts the first download, and a retry that
        // arrives after cancelProgressTask does nothing.
        if (progressTask != null && downloadManager != null) {
            downloadManager.downloadGet(updateUrl, apkFile, 0);
        }
    }

    public final void resetProgressViews() {
        if (speedText != null) {
            speedText.setText("0M/S");
        }
        if (percentText != null) {
            percentText.setText("");
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
    }

    public final void showDownloadProgress() {
        if (buttonLayout != null) {
            buttonLayout.setVisibility(View.GONE);
        }
        if (percentLayout != null) {
            percentLayout.setVisibility(View.VISIBLE);
        }
        resetProgressViews();
    }

    /**
     * A path is kept only when the database holds a record with a non-zero size equal to its
     * progress and the APK passes the integrity check; every other case clears apkPath.
     */
    public final void checkLocalApk() {
        if (Kits.Empty.check(apkFileName)) {
            return;
        }
        Activity activity = AwSDK.mActivity;
        DownloadDbHelper helper = new DownloadDbHelper(activity);
        ProgressBean bean = helper.findProgressByFileName(apkFileName);
        if (bean == null) {
            apkPath = "";
            return;
        }
        if (bean.getSize() == 0) {
            apkPath = "";
            return;
        }
        if (bean.getSize() != bean.getProgress()) {
            apkPath = "";
            return;
        }
        if (!InstallApkUtil.apkIsIntact(activity, bean.getPath())) {
            apkPath = "";
            return;
        }
        apkPath = bean.getPath();
    }

    public static void startCheckVersion() {
        LogTool.e("startCheckVersion");
        // Only the first call sends the version request. While the flag is set, later calls skip
        // it and go straight to NoticeDialog.onGameReady.
        if (!checkingVersion) {
            checkingVersion = true;
            AccountAliasService.checkVersion();
        } else {
            NoticeDialog.onGameReady();
        }
    }

    public static void showUpdate(final CheckVersionBean.DataBean dataBean) {
        // Each call uses a new instance, so download state never carries over, while the static
        // flags remain shared.
        new AppUpdateDialog().showUpdateDialog(dataBean);
    }
}
