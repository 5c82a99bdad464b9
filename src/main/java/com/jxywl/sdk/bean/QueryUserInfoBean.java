/*
 * Server answer with the account's current state: phone binding, real-name and adult flags, age,
 * play time left and a coin count.
 */
package com.jxywl.sdk.bean;

public class QueryUserInfoBean extends BaseBean {
    public DataBean data;

    public static class DataBean {
        public String account;
        public String mobile;
        public int is_bind_mobile;
        /**
         * This is an int here, while LoginResultBean.DataBean.is_cert is text that is compared
         * with "1".
         */
        public int is_cert;
        public int is_adult;
        public int sex;
        public int age;
        public String birth_date;
        public int left_play_time;
        public String msg;
        public int coin;
    }
}
