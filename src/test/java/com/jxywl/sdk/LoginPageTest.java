/*
 * Checks that the login page lists the login types named in the server config and that a tap on a
 * type goes through only once the agreement is ticked.
 */
package com.jxywl.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.dialog.AccountLoginDialog;
import app.dialog.LoginDialog;

public class LoginPageTest extends SdkTestBase {

    /**
     * Reads the tv_name label of each list row, in row order, so the rows can be compared with the
     * expected strings.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(
                    com.jxywl.sdk.util.ResourceUtil.getId(list.getContext(), "tv_name"))).getText().toString());
        }
        return names;
    }

    @Test
    public void loginPageListsTheConfiguredTypesAndWaitsForTheAgreement() {
        // Five types are configured but only four rows are expected, because LOGIN_UNKNOWN gets no
        // row.
        server.config.put("login_type1", Arrays.asList("LOGIN_USER", "LOGIN_VISITOR", "LOGIN_PHONE", "LOGIN_WEIXIN", "LOGIN_UNKNOWN"));
        server.config.put("login_type2", new ArrayList<>());
        startGame(false);
        Dialog page = dialog(LoginDialog.class);
        RecyclerView list = view(page, "recyclerView");
        assertEquals(Arrays.asList(string("aw_item_login_user"), string("aw_item_login_visitor"),
                string("aw_item_login_phone"), string("aw_item_login_weixin")), names(list));

        // Row 0 is the account login. With the agreement unticked, the tap only shows a toast.
        list.getChildAt(0).performClick();
        assertEquals(string("aw_read_agree_agreement"), toast());
        assertFalse(showing(AccountLoginDialog.class));

        // iv_select ticks the agreement, and the same tap then opens the account login.
        click(page, "iv_select");
        list.getChildAt(0).performClick();
        dialog(AccountLoginDialog.class);
    }
}
