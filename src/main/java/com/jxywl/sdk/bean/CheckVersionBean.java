package com.jxywl.sdk.bean;

public class CheckVersionBean extends BaseBean {
    public DataBean data;

    public static class DataBean {
        public int version_code;
        public String version_name;
        public String update_url;
        public String update_info;
        /**
         * 2 = forced update (no cancel).
         */
        public int update_type;
        /**
         * Days between two reminders; 0 or less reminds every time.
         */
        public int notice_mode;
    }
}
