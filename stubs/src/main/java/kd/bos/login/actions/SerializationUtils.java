// Host stand-in: JSON (de)serialization helpers of the login module.
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static String toJsonString(Object o, boolean pretty) {
        return pretty ? JSON.toJSONString(o, SerializerFeature.PrettyFormat) : JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String s, Class<T> c) {
        return JSON.parseObject(s, c);
    }
}
