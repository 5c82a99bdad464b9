/*
 * Shows the quick login dialog that logs in again with an account saved on the device.
 * showFastLogin picks the portrait or landscape layout and wires the buttons. It then binds the
 * views, shows the first saved account and sets up a dropdown of saved accounts backed by
 * MMKVUtils. Choosing a list item swaps the displayed account, and deleting one removes it from
 * storage and from the list. The login button requires the agreement box to be ticked, looks the
 * displayed account up in storage and calls LoginApi.login with the stored account and password.
 * The fields are filled in during showFastLogin and shared by all the click handlers.
 */
package app.dialog;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jxywl.sdk.Constants;
import com.jxywl.sdk.bean.EventData;
import com.jxywl.sdk.bean.LoginResultBean;
import com.jxywl.sdk.ui.view.recycler.MyNestedScrollView;
import com.jxywl.sdk.ui.view.recycler.RecyclerItemCallback;
import com.jxywl.sdk.ui.view.recycler.SyLinearLayoutManager;
import com.jxywl.sdk.util.ClickUtils;
import com.jxywl.sdk.util.DeviceUtil;
import com.jxywl.sdk.util.Kits;
import com.jxywl.sdk.util.LogTool;
import com.jxywl.sdk.util.MMKVUtils;
import com.jxywl.sdk.util.ResourceUtil;
import com.jxywl.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sdk.login.LoginApi;
import adapter.LoginRecordAdapter;
import base.CustomDialog;

public class FastLoginDialog {
    public CustomDialog dialog;

    /**
     * Holds the last list read from storage when the dropdown opened; it is replaced on every
     * opening.
     */
    public ArrayList<LoginResultBean.DataBean> userInfoList;
    public RecyclerView recyclerView;
    public LoginRecordAdapter recordAdapter;
    public ImageView loginTypeIcon;
    public TextView accountText;
    public ImageView selectIcon;
    public MyNestedScrollView recordScrollView;

    /**
     * Created on the first tap of tv_other_login and reused on later taps.
     */
    public LoginDialog otherLoginHelper;

    public void showFastLogin(final Activity activity) {
        dismissDialog();

        String layoutResId = "aw_dialog_account_fast_login";
        int width = 320;
        // Landscape widens the dialog from 320 to 400 and switches to the horizontal layout.
        if (Constants.IS_LANDSCAPE) {
            layoutResId = "aw_dialog_account_fast_login_horizontal";
            width = 400;
        }
        dialog = new CustomDialog.Builder(activity, layoutResId, FastLoginDialog.class.getName())
                .setWidth(width)
                .setOnClickListener(ResourceUtil.getId(activity, "rl_tag"), v -> {
                    // recyclerView is set in initRecycler and recordScrollView after show(); until
                    // both exist, the tap does nothing.
                    if (recyclerView == null || recordScrollView == null) {
                        return;
                    }
                    if (recordScrollView.getVisibility() == View.VISIBLE) {
                        recordScrollView.setVisibility(View.GONE);
                    } else {
                        // Opening rereads storage each time, and a null or empty result becomes an
                        // empty list, so setData is never given null.
                        userInfoList = MMKVUtils.getUserInfoList();
                        if (Kits.Empty.check(userInfoList)) {
                            userInfoList = new ArrayList<>();
                        }
                        recordAdapter.setData(userInfoList);
                        // The dropdown only opens when the adapter holds at least one record.
                        if (recordAdapter.getDataSource().size() > 0) {
                            recordScrollView.setVisibility(View.VISIBLE);
                        } else {
                            recordScrollView.setVisibility(View.GONE);
                            LogTool.e("本地无用户登录记录");
                        }
                    }
                })
                .setOnClickListener(ResourceUtil.getId(activity, "tv_other_login"), v -> {
                    if (otherLoginHelper == null) {
                        otherLoginHelper = new LoginDialog();
                    }
                    otherLoginHelper.show(activity);
                })
                .setOnClickListener(ResourceUtil.getId(activity, "tv_login"), v -> {
                    if (selectIcon != null) {
                        // The agreement box must be ticked; while selectIcon is not yet bound,
                        // this check is skipped.
                        if (!selectIcon.isSelected()) {
                            ToastUtil.toast(ResourceUtil.getString("aw_read_agree_agreement"));
                            return;
                        }
                    }
                    // Runs after the agreement check and before the account lookup, so a failed
                    // lookup still counts as having agreed.
                    reportAgreement();

                    String account = accountText.getText().toString();
                    // The lookup key is the displayed text, which showAccountInfo sets from
                    // show_account.
                    LoginResultBean.DataBean userInfo = MMKVUtils.getUserInfo(account);
                    if (Kits.Empty.check(userInfo)) {
                        ToastUtil.toast(ResourceUtil.getString("aw_account_no_exist"));
                        List<LoginResultBean.DataBean> dataSource = recordAdapter.getDataSource();
                        if (!Kits.Empty.check(dataSource)) {
                            // Drop the stale record that no longer exists in local storage
                            Iterator<LoginResultBean.DataBean> iterator = dataSource.iterator();
                            // Matches on show_account, the value shown in accountText. The
                            // iterator allows removal during the loop, and every matching entry is
                            // removed.
                            while (iterator.hasNext()) {
                                if (iterator.next().show_account.equals(account)) {
                                    iterator.remove();
                                }
                            }
                            recordAdapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    if (ClickUtils.isFastClick()) {
                        LogTool.e("登录防爆点击");
                        return;
                    }
                    // The stored pwd is passed as saved, with no hashing here, unlike the account
                    // dialog, which hashes the typed input.
                    LoginApi.login(userInfo.account, userInfo.pwd, null, null, "LOGIN_USER");
                })
                .setOnClickListener(ResourceUtil.getId(activity, "iv_select"), v -> selectIcon.setSelected(!selectIcon.isSelected()))
                .setOnClickListener(ResourceUtil.getId(activity, "tv_service_agreement"), v -> Kits.App.openBrowser(activity, Constants.AGREEMENT_URL))
                .setOnClickListener(ResourceUtil.getId(activity, "tv_privacy"), v -> Kits.App.openBrowser(activity, Constants.PRIVACY_URL))
                .setOnClickListener(ResourceUtil.getId(activity, "tv_child_privacy"), v -> Kits.App.openBrowser(activity, Constants.CHILDREN_URL))
                .build();
        dialog.show();

        ImageView logoImg = dialog.findViewById(ResourceUtil.getId(activity, "iv_logo"));
        // An empty Constants.LOGO_RES hides the logo instead of resolving a drawable id.
        if (Kits.Empty.check(Constants.LOGO_RES)) {
            logoImg.setVisibility(View.GONE);
        } else {
            logoImg.setImageDrawable(ContextCompat.getDrawable(activity, ResourceUtil.getDrawableId(activity, Constants.LOGO_RES)));
        }
        // Consume the back key so it cannot close the dialog
        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);

        selectIcon = dialog.findViewById(ResourceUtil.getId(activity, "iv_select"));
        // The tick state starts from Constants.IS_AGREE_POLICY.
        selectIcon.setSelected(Constants.IS_AGREE_POLICY);

        recordScrollView = dialog.findViewById(ResourceUtil.getId(activity, "nested_scroll_view"));
        loginTypeIcon = dialog.findViewById(ResourceUtil.getId(activity, "iv_login_type"));
        accountText = dialog.findViewById(ResourceUtil.getId(activity, "tv_account"));

        // A null result leaves the account text and icon as they are in the layout, since
        // showAccountInfo returns early.
        LoginResultBean.DataBean userInfo = MMKVUtils.getFirstUserInfo();
        showAccountInfo(activity, userInfo);
        initRecycler(activity);
    }

    public final void reportAgreement() {
        // Flag-guarded so the first-agree event is saved once; the flag is cleared before the
        // event is built.
        if (MMKVUtils.needAgreeAgreementReport()) {
            MMKVUtils.setNoNeedAgreeAgreementReport();

            EventData.EventsBean eventsBean = new EventData.EventsBean();
            eventsBean.event = "app_agreement_first_agree";
            eventsBean.properties.put("mac", DeviceUtil.getMac());

            MMKVUtils.saveEventData(eventsBean);
        }
    }

    public final void initRecycler(final Activity activity) {
        // Runs after dialog.show() in showFastLogin; the rl_tag handler stays inert until
        // recyclerView is set here.
        recyclerView = dialog.findViewById(ResourceUtil.getId(activity, "recyclerView"));
        recyclerView.setLayoutManager(new SyLinearLayoutManager(activity));
        recordAdapter = new LoginRecordAdapter(activity);
        recordAdapter.setRecItemClick(new RecyclerItemCallback<LoginResultBean.DataBean, LoginRecordAdapter.LoginRecordHolder>() {
            @Override
            public void onItemClick(int position, LoginResultBean.DataBean model, int tag, LoginRecordAdapter.LoginRecordHolder holder) {
                // ITEM_SELECT shows the tapped account and closes the dropdown, while ITEM_DELETE
                // removes it. Other tags do nothing.
                if (tag == LoginRecordAdapter.ITEM_SELECT) {
                    showAccountInfo(activity, model);
                    recordScrollView.setVisibility(View.GONE);
                } else if (tag == LoginRecordAdapter.ITEM_DELETE) {
                    // Deletion passes account, while the login button's lookup passes the
                    // displayed show_account.
                    MMKVUtils.deleteUserInfo(model.account);
                    recordAdapter.removeElement(position);
                }
            }
        });
        recyclerView.setAdapter(recordAdapter);
    }

    public final void showAccountInfo(Activity activity, LoginResultBean.DataBean userInfo) {
        if (userInfo == null) {
            return;
        }
        if (accountText != null) {
            accountText.setText(userInfo.show_account);
        }
        // Each known type string maps to an icon; any other type keeps the current icon.
        switch (userInfo.type) {
            case "LOGIN_USER":
                setLoginTypeIcon(ResourceUtil.getDrawableId(activity, "aw_icon_account_user_selected"));
                break;
            case "LOGIN_PHONE":
                setLoginTypeIcon(ResourceUtil.getDrawableId(activity, "aw_icon_account_phone_selected"));
                break;
            case "LOGIN_VISITOR":
                setLoginTypeIcon(ResourceUtil.getDrawableId(activity, "aw_icon_account_visitor_selected"));
                break;
            case "LOGIN_WEIXIN":
                setLoginTypeIcon(ResourceUtil.getDrawableId(activity, "aw_icon_account_weixin_selected"));
                break;
        }
    }

    /**
     * Does nothing while loginTypeIcon is unbound.
     */
    public final void setLoginTypeIcon(int resId) {
        if (loginTypeIcon != null) {
            loginTypeIcon.setImageResource(resId);
        }
    }

    public final void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
