package base;

import com.jxywl.sdk.bean.BaseBean;

/**
 * Answer of the calls that return nothing but success or an error.
 */
public class VerifyCodeResult extends BaseBean {
}
