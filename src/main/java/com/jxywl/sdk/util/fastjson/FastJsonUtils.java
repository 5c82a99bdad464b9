package com.jxywl.sdk.util.fastjson;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * JSON of the SDK, over fastjson.
 */
public class FastJsonUtils {

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T toObj(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    public static <T> List<T> toList(String json, Class<T> cls) {
        return JSON.parseArray(json, cls);
    }
}
