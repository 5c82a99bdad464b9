package com.jxywl.sdk.callback;

/**
 * Told the real-name result of the user: adult (1) or not, age, birth date and play time left.
 */
public interface CertResultListener {
    void onCertResult(int isAdult, int sex, int age, String birth, int leftPlayTime, String msg);
}
