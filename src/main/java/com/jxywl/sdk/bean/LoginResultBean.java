package com.jxywl.sdk.bean;

public class LoginResultBean extends BaseBean {
    public DataBean data;

    public static class DataBean {
        public String account;
        public String show_account;
        /**
         * The MD5 of the password, kept so a saved account can log in again.
         */
        public String pwd;
        public String token;
        public String type;
        public String mobile;
        public int is_bind_mobile;
        public String is_cert = "0";
        public int is_adult;
        public int age;
        public int left_play_time;
        public long new_game_user_regtime;
        public long login_time;
        /**
         * 1: the account must bind a phone (with this login's token) before it is logged in.
         */
        public int need_bind;
    }
}
