/*
 * Shows server notices one at a time as dialogs, walking a static list by a static index.
 * showNotice checks the entry at that index, skips image notices that have no picture, and returns
 * without showing while an anti-addiction or real-name dialog is up. showDialog then applies
 * once-per-day suppression and builds either an image layout or a text layout. Closing a notice,
 * or tapping one that has a link, advances the index and then shows the next notice or opens the
 * link. Every dismissal calls AccountAliasService.showNextDialog, and tryShowNext waits for both
 * onGameReady and onEnterGameMain before starting the pending dialogs.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aw.bumptech.glide.Glide;
import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.NoticeBean;
import com.jxywl.sdk.floatball.FloatBallHelper;
import com.jxywl.sdk.util.ContextUtil;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ResourceUtil;

import java.util.Date;
import java.util.List;

import api.AccountAliasService;
import base.CustomDialog;

public class NoticeDialog {
    /*公告所处的使用状态
     * 进入游戏主界面
     * 所有弹窗已经弹出完成*/
    public static volatile boolean pendingDialogsShown;
    public volatile static boolean checkPending;
    /**
     * Position in notices of the notice being handled; the skip paths and the click handlers
     * advance it, while showNotice's parameter only says which entry to read.
     */
    public static int index;
    public final Activity activity;
    public static List<NoticeBean.DataBean> notices;
    public CustomDialog dialog;
    /**
     * Set only for TEXT notices whose freq is EVERY_TIME; it shows the checkbox row and lets a
     * checked box record the text time on exit. A missing freq leaves it false, since each notice
     * gets a fresh instance.
     */
    public boolean everyTime;
    public ImageView selectBox;
    public static volatile boolean isImage;
    public static volatile boolean isText;
    public static NoticeBean.DataBean currentNotice;
    public static String picUrl;
    public static volatile boolean ready;

    public static void onEnterGameMain() {
        Constants.IS_ENTER_GAME_MAIN = true;
        tryShowNext();
    }

    public static void onGameReady() {
        ready = true;
        tryShowNext();
    }

    /**
     * Notices wait until the game is ready and the main screen has been entered, in either order.
     * Once the pending dialogs have been shown, only the next queued dialog is advanced.
     */
    public static void tryShowNext() {
        if (!ready) return;
        if (!Constants.IS_ENTER_GAME_MAIN) return;
        if (pendingDialogsShown) {
            AccountAliasService.showNextDialog();
            return;
        }
        AccountAliasService.showPendingDialogs();
    }

    public static void showNotice(int index) {
        if (index < 0) return;
        if (Kits.Empty.check(notices)) return;
        if (notices.size() <= index) return;
        currentNotice = notices.get(index);
        if (currentNotice == null) return;
        String type = currentNotice.type;
        // IMAGE and ACT use the image layout, TEXT and CLOSESERVER use the text layout; any other
        // type returns here with the index unchanged.
        isImage = type.equals("IMAGE") || type.equals("ACT");
        if (!isImage && !type.equals("TEXT") && !type.equals("CLOSESERVER")) return;
        picUrl = currentNotice.pic;
        if (isImage && Kits.Empty.check(picUrl)) {
            // Example: with notices IMAGE (empty pic) then TEXT and index 0, this moves index to 1
            // and shows the TEXT notice.
            showNotice(++NoticeDialog.index);  // 图片地址为空，显示下一个公告
            return;
        }
        // These early returns also leave the index unchanged, so the same notice is the next one
        // read.
        if (IndulgeHintDialog.indulgeHintShowing) return; // 防沉迷弹窗显示期间不显示公告
        if (RealNameDialog.dialogShowing || RealNameDialog.pendingShow) return; // 实名认证弹窗显示期间不显示公告
        currentNotice.isShow = true;
        new NoticeDialog().showDialog();
    }

    public NoticeDialog() {
        activity = AwSDK.mActivity;
    }

    public final void showDialog() {
        dismissDialog();
        if (ContextUtil.isDestroy(activity)) return;
        String type = currentNotice.type;
        String jumpURL;
        // A non-empty jump_menu takes precedence over jump_link.
        if (!Kits.Empty.check(currentNotice.jump_menu)) {
            jumpURL = currentNotice.jump_menu;
        } else {
            jumpURL = currentNotice.jump_link;
        }

        if (!Kits.Empty.check(type)) isText = type.equals("TEXT");
        String freq = currentNotice.freq;
        if (!Kits.Empty.check(freq)) {
            everyTime = isText && freq.equals("EVERY_TIME"); // 不再提醒
        }
        // Only TEXT and IMAGE have a stored time; ACT and CLOSESERVER keep 0 here and are never
        // suppressed.
        long lastCheckedTime = 0;
        if (isText) { // 文本的保存时间
            lastCheckedTime = MMKVUtils.getTextLastCheckedTime();
        } else if (type.equals("IMAGE")) { // 图片的保存时间
            lastCheckedTime = MMKVUtils.getImageLastCheckedTime();
        }
        if (lastCheckedTime > 0) {
            Date lastCheckedDate = new Date(lastCheckedTime);
            // When Kits.isToday accepts the stored time, this notice is skipped; because the time
            // is kept per kind, one TEXT notice recorded today hides every later TEXT notice as
            // well.
            if (Kits.isToday(lastCheckedDate)) {
                // 当天已经显示过了，并在当天内不再显示，显示下一个公告
                showNotice(++index);
                return;
            }
        }

        MMKVUtils.saveEventData("app_show_banner_notice");// 公告弹屏展示
        if (isImage) {
            dialog = new CustomDialog.Builder(activity, "aw_dialog_rank", NoticeDialog.class.getName())
                    .setWidth(Constants.IS_LANDSCAPE ? 400 : 280)               // dialog宽度
                    .setOnClickListener(ResourceUtil.getId(activity, "iv_rank"), v -> {
                        if (!Kits.Empty.check(jumpURL)) {
                            MMKVUtils.saveEventData("app_banner_notice");// 公告弹屏点击
                            dismissDialog();
                            FloatBallHelper.get().showWebDialog(jumpURL);
                            // Only the index moves here; the web dialog opens instead of the next
                            // notice, and the dismiss listener hands control to showNextDialog.
                            index++;
                        }

                    })
                    .setOnClickListener(ResourceUtil.getId(activity, "iv_close"), v -> {
                        dismissDialog();
                        showNotice(++index);
                    })
                    .build();
            // Image notices record their time when shown, while text notices record it only when
            // the exit button is pressed.
            if ("ONCE_PER_DAY".equals(freq)) MMKVUtils.setImageLastCheckedTime(System.currentTimeMillis());
        } else {
            dialog = new CustomDialog.Builder(activity, "aw_dialog_notice", NoticeDialog.class.getName())
                    .setWidth(320)               // dialog宽度
                    .setOnClickListener(ResourceUtil.getId(activity, "tv_exit"), v -> {
                        dismissDialog();
                        // The text time is stored for ONCE_PER_DAY notices, or for EVERY_TIME
                        // notices when the user has checked the box.
                        if ("ONCE_PER_DAY".equals(freq) || (everyTime && selectBox.isSelected())) {
                            MMKVUtils.setTextLastCheckedTime(System.currentTimeMillis());
                        }
                        index++;
                        if (type.equals("CLOSESERVER")) {
                            // A close-server notice ends the process after its button is pressed.
                            System.exit(0);
                        } else if (isText && !Kits.Empty.check(jumpURL)) {
                            MMKVUtils.saveEventData("app_banner_notice");// 公告弹屏点击
                            FloatBallHelper.get().showWebDialog(jumpURL);
                        } else {
                            showNotice(index);
                        }
                    })
                    .setOnClickListener(ResourceUtil.getId(activity, "iv_select"), v -> selectBox.setSelected(!selectBox.isSelected()))
                    .build();
        }
        dialog.show();
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> keyCode == KeyEvent.KEYCODE_BACK);
        // Fires on every dismissal, including the dismissDialog calls in the click handlers.
        dialog.setOnDismissListener(dialog -> {
            // 触发其它弹窗弹出的方法
            AccountAliasService.showNextDialog();
        });

        if (isImage) {
            ImageView ivRank = dialog.findViewById(ResourceUtil.getId(activity, "iv_rank"));
            Glide.with(activity).load(picUrl).into(ivRank);
        } else {
            TextView tvTitle = dialog.findViewById(ResourceUtil.getId(activity, "tv_title"));
            EditText tvMsg = dialog.findViewById(ResourceUtil.getId(activity, "tv_msg"));
            TextView tvExit = dialog.findViewById(ResourceUtil.getId(activity, "tv_exit"));
            LinearLayout layoutNotShow = dialog.findViewById(ResourceUtil.getId(activity, "layout_not_show"));
            layoutNotShow.setVisibility(everyTime ? View.VISIBLE : View.GONE);
            // The exit and checkbox handlers read selectBox, which is assigned only here, after
            // the text dialog is shown.
            selectBox = dialog.findViewById(ResourceUtil.getId(activity, "iv_select"));
            tvTitle.setText(currentNotice.title);
            // An empty title or button text falls back to a default string chosen by type.
            if (Kits.Empty.check(currentNotice.title)) {
                if (isText) {
                    tvTitle.setText(ResourceUtil.getString("aw_notice"));
                }
                if (!Kits.Empty.check(type)) {
                    if (type.equals("CLOSESERVER")) {
                        tvTitle.setText(ResourceUtil.getString("aw_close_server_notice"));
                    }
                }
            }
            tvMsg.setText(currentNotice.content);
            tvExit.setText(currentNotice.button_text);
            if (Kits.Empty.check(currentNotice.button_text)) {
                if (isText) {
                    tvExit.setText(ResourceUtil.getString("aw_know"));
                }
                if (!Kits.Empty.check(type)) {
                    if (type.equals("CLOSESERVER")) {
                        tvExit.setText(ResourceUtil.getString("aw_exit_game"));
                    }
                }
            }
        }
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
