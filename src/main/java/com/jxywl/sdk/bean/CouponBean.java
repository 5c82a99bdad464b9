/*
 * Server answer with a list of coupons; data may hold several, and reduce and min_amount come as
 * text, not numbers.
 */
package com.jxywl.sdk.bean;

import java.util.List;

public class CouponBean extends BaseBean {
    public List<DataBean> data;

    public static class DataBean {
        public String id;
        public String cdkey;
        public String name;
        /**
         * Yuan taken off the price.
         */
        public String reduce;
        public String min_amount;
        public int isSelect;
    }
}
