/*
 * Server answer holding one integer setting and its message.
 */
package com.jxywl.sdk.bean;

public class RedWhiteConfigBean extends BaseBean {
    public DataBean data;

    public static class DataBean {
        public int name_auth_repacket;
        public String name_auth_repacket_msg;
    }
}
