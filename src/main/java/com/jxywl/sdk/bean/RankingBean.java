/*
 * Server answer with a list of images, each with a link.
 */
package com.jxywl.sdk.bean;

import java.util.List;

public class RankingBean extends BaseBean {
    public List<DataBean> data;

    public static class DataBean {
        public String img_normal;
        public String jump_url;
        public boolean isShow;
    }
}
