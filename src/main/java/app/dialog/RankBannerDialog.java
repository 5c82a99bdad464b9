/*
 * Shows ranking banners one at a time from a shared static list, starting at a given index and
 * moving to the next entry each time the player closes one. Several gates stop the display: a
 * showing or pending indulge-hint or real-name dialog, a destroyed activity, no login token, an
 * empty list, an index past the end, or an entry without an image.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.aw.bumptech.glide.Glide;
import com.jxywl.sdk.AwSDK;
import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.RankingBean;
import com.jxywl.sdk.floatball.FloatBallHelper;
import com.jxywl.sdk.util.ContextUtil;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ResourceUtil;

import java.util.List;

import base.CustomDialog;

public class RankBannerDialog {

  public CustomDialog dialog;
  public volatile static boolean rankLoaded;
  public volatile static int rankIndex;
  public static List<RankingBean.DataBean> rankList;

  public static void showRankBannerAt(int index) {
    new RankBannerDialog().showRankBanner(index);
  }

  public void showRankBanner(int index) {
    // A negative index keeps the stored rankIndex, so showRankBanner(-1) re-shows the current
    // entry.
    if (index >= 0) {
      rankIndex = index;
    }
    if (rankIndex < 0) {
      return;
    }
    dismissDialog();
    if (IndulgeHintDialog.indulgeHintShowing) {
      return;
    }
    if (RealNameDialog.dialogShowing || RealNameDialog.pendingShow) {
      return;
    }
    Activity activity = AwSDK.mActivity;
    if (ContextUtil.isDestroy(activity)) {
      return;
    }
    if (Kits.Empty.check(MMKVUtils.getToken())) {
      return;
    }
    if (Kits.Empty.check(rankList)) {
      return;
    }
    if (rankList.size() <= rankIndex) {
      return;
    }
    final RankingBean.DataBean dataBean = rankList.get(rankIndex);
    if (dataBean == null || Kits.Empty.check(dataBean.img_normal)) {
      return;
    }
    // Marks the entry as shown in the shared list before the dialog is built.
    dataBean.isShow = true;
    rankList.set(rankIndex, dataBean);
    int width = Constants.IS_LANDSCAPE ? 400 : 280;
    MMKVUtils.saveEventData("app_show_banner_rank");
    dialog = new CustomDialog.Builder(activity, "aw_dialog_rank", RankBannerDialog.class.getName())
      .setWidth(width)
      .setOnClickListener(ResourceUtil.getId(activity, "iv_rank"), view -> {
        if (!Kits.Empty.check(dataBean.jump_url)) {
          MMKVUtils.saveEventData("app_banner_rank");
          dismissDialog();
          FloatBallHelper.get().showWebDialog(dataBean.jump_url);
        }
      })
      .setOnClickListener(ResourceUtil.getId(activity, "iv_close"), view -> {
        dismissDialog();
        showRankBannerAt(rankIndex + 1);
      })
      .build();
    dialog.show();
    dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
    // Every dismissal, including the one made before the next banner is shown, runs the bind-phone
    // check.
    dialog.setOnDismissListener(dialog -> BindPhoneDialog.checkBindPrompt());
    ImageView iv_rank = dialog.findViewById(ResourceUtil.getId(activity, "iv_rank"));
    Glide.with(activity).load(dataBean.img_normal).into(iv_rank);
  }

  public final void dismissDialog() {
    if (dialog != null) {
      dialog.dismiss();
    }
  }
}
