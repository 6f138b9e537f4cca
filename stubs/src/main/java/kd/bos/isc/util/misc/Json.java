// Host stand-in: the integration service's JSON helper.
package kd.bos.isc.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class Json {
    public static String toString(Object o, boolean pretty) {
        return pretty ? JSON.toJSONString(o, SerializerFeature.PrettyFormat) : JSON.toJSONString(o);
    }
}
