/*
 * Server answer with real-name data, in the order CertResultListener.onCertResult takes its
 * arguments.
 */
package com.jxywl.sdk.bean;

public class AuthNameBean extends BaseBean {
    public DataBean data;

    public static class DataBean {
        public int is_adult;
        public int sex;
        public int age;
        public String birth_date;
        public int left_play_time;
        public String msg;
    }
}
