package com.jxywl.sdk.bean;

/**
 * A payment put on hold until the real-name check is done.
 */
public class PayHandData {
    public String payType;
    public PayData payData;

    public PayHandData(String payType, PayData payData) {
        this.payType = payType;
        this.payData = payData;
    }
}
