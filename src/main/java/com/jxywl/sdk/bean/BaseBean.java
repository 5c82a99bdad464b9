package com.jxywl.sdk.bean;

/**
 * Every server answer carries a code (200 = success) and a message.
 */
public class BaseBean {
    public int code;
    public String msg;
}
