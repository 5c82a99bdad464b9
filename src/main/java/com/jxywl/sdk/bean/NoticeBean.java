/*
 * Server answer with a list of notices. Each notice gives its kind and its repeat rule as text
 * codes, plus a title, content, button text, picture and jump targets.
 */
package com.jxywl.sdk.bean;

import java.util.List;

public class NoticeBean extends BaseBean {
    public List<DataBean> data;

    public static class DataBean {
        /**
         * TEXT, IMAGE, ACT or CLOSESERVER.
         */
        public String type;
        public String title;
        public String content;
        public String button_text;
        public String pic;
        public String jump_link;
        public String jump_menu;
        /**
         * ONCE_PER_DAY or EVERY_TIME.
         */
        public String freq;
        public boolean isShow;
    }
}
