package com.jxywl.sdk.bean;

public class IndentStatusBean extends BaseBean {
    public DataBean data;

    public static class DataBean {
        public String sdk_order_num;
        /**
         * 0 = unpaid, 1 = paid.
         */
        public int status;
        /**
         * From a new WeChat or Alipay order: the link that opens the payment app.
         */
        public String pay_url;
    }
}
