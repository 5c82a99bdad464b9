package report;

import com.jxywl.sdk.bean.EventData;
import com.jxywl.sdk.bean.PayData;
import com.jxywl.sdk.util.MMKVUtils;

/**
 * The channel of this build, and the login and payment reports: events saved for uploadEvents.
 */
public class BuildInfo {
    public static String CHANNEL = "default";

    public static void reportLogin(String type) {
        EventData.EventsBean event = new EventData.EventsBean();
        event.event = "app_login_success";
        event.properties.put("login_type", type);
        event.properties.put("channel", CHANNEL);
        MMKVUtils.saveEventData(event);
    }

    public static void reportPaySuccess(PayData payData) {
        EventData.EventsBean event = new EventData.EventsBean();
        event.event = "app_pay_success";
        event.properties.put("goods_name", payData.goodsName);
        event.properties.put("goods", payData.goodsId);
        event.properties.put("amount", payData.getAmountDouble());
        event.properties.put("pay_type", payData.getPayType());
        event.properties.put("sdk_order_num", payData.getSdkOrderNum());
        event.properties.put("channel", CHANNEL);
        MMKVUtils.saveEventData(event);
    }
}
