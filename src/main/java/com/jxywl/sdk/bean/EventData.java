/*
 * A batch of named events, each stamped when built and carrying free-form properties.
 */
package com.jxywl.sdk.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventData {
    public List<EventsBean> events = new ArrayList<>();

    public static class EventsBean {
        public String event;
        /**
         * Whole seconds since the epoch at construction; for example, 12345 ms gives 12.
         */
        public long time = System.currentTimeMillis() / 1000;
        public Map<String, Object> properties = new HashMap<>();
    }
}
