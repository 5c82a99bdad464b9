/*
 * Server answer with the SDK's settings for this game: login and pay types, feature switches,
 * agreement and service links, logo, gift and hint texts. The switches that AwSDK.pay and
 * PostLoginFlow read are compared with 1, so any other value, including the default 0, leaves that
 * check off.
 */
package com.jxywl.sdk.bean;

import java.util.List;

public class SdkConfigBean extends BaseBean {
    public DataBean data;

    /**
     * The SDK's settings for this game, applied by SdkConfigFetcher.
     */
    public static class DataBean {
        public List<String> login_type1;
        public List<String> login_type2;
        public List<String> pay_type;
        public int aw_coin_switch;
        public int coupon_switch;
        public int ratio_mode;
        public List<String> recharge_amounts;
        public String notify_url;
        /**
         * 1 = the game needs a login page; 0 = WeChat login only.
         */
        public int login_switch = 1;
        public int visitor_login;
        /**
         * PostLoginFlow shows the real-name dialog after a login when this is 1 and the user's
         * is_cert is not "1".
         */
        public int real_name_switch;
        /**
         * When this is 1, AwSDK.pay sends an uncertified user to the real-name dialog first and
         * holds the payment.
         */
        public int pay_real_name;
        public int bind_phone_switch;
        public int bind_phone_days;
        public int show_service;
        public String agreement_url;
        public String privacy_url;
        public String children_url;
        public String float_url;
        public String kefu_menu_url;
        public KefuBean kefu;
        public String logo;
        public String gift_code;
        public String gift_img_url;
        public String real_name_hint;
        public String indulge_hint;
        public String wx_app_id;

        public static class KefuBean {
            public String qq;
            public String weixin;
            public String phone;
            /**
             * Link that opens a chat with the service.
             */
            public String contact_kefu;
        }
    }
}
