package com.jxywl.sdk.bean;

/**
 * One payment: filled by the game (or the H5 page), then completed by the SDK with the pay type,
 * coupon and the SDK's order number.
 */
public class PayData {
    public String goodsId;
    public String goodsName;
    /**
     * Amount in yuan, as text.
     */
    public String amount;
    public String original_amount;
    public String amount_unit = "CNY";
    /**
     * The game's own order number.
     */
    public String orderNum;
    public String notify_url;
    public String site_uid;
    public String role_id;
    public String role_name;
    public String server_id;
    public String ext;

    private double amountDouble;
    private String payType;
    private String sdkOrderNum;
    private int queryNum;
    private boolean coin;
    private boolean h5;
    private Coupon coupon;

    public static class Coupon {
        public String cdkey;
    }

    /**
     * The amount set with setAmountDouble, else the parsed amount text (0 when it is no number).
     */
    public double getAmountDouble() {
        if (amountDouble != 0) {
            return amountDouble;
        }
        try {
            return Double.parseDouble(amount);
        } catch (Exception e) {
            return 0;
        }
    }

    public void setAmountDouble(double amountDouble) {
        this.amountDouble = amountDouble;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getSdkOrderNum() {
        return sdkOrderNum;
    }

    public void setSdkOrderNum(String sdkOrderNum) {
        this.sdkOrderNum = sdkOrderNum;
    }

    public int getQueryNum() {
        return queryNum;
    }

    public void setQueryNum(int queryNum) {
        this.queryNum = queryNum;
    }

    public boolean isCoin() {
        return coin;
    }

    public void setCoin(boolean coin) {
        this.coin = coin;
    }

    public boolean isH5() {
        return h5;
    }

    public void setH5(boolean h5) {
        this.h5 = h5;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    public void setCoupon(Coupon coupon) {
        this.coupon = coupon;
    }
}
