// Stand-in for the maker's shared library: object (de)serialization to text.
package kd.epm.epbs.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Store;

public final class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    /** Java serialization in Base64 text. */
    public static String toByteSerialized(Object o) {
        return o == null ? null : SerializationUtils.serializeToBase64(o);
    }

    public static <T> T deSerializedBytes(String text) {
        return text == null || text.isEmpty() ? null : SerializationUtils.deSerializeFromBase64(text);
    }

    public static String toJson4Nested(Object o, Class<?> type, Class<?>... args) {
        return JSONUtils.toJson(o);
    }

    public static <T> T parseObject4Nested(String text, Class<T> type, Class<?>... args) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return JSON.parseObject(text, args == null || args.length == 0 ? type : new ParameterizedTypeImpl(args, null, type));
    }

    /** Rebuilds a row of the entity from its exported JSON (keys = properties, "$entityname" skipped). */
    public static Object deSerializedToDynaObj(String entityName, String json) {
        JSONObject data = JSON.parseObject(json);
        data.keySet().removeIf(k -> k.startsWith("$"));
        DynamicObject row = Store.newObject(entityName);
        Store.fill(row, data);
        return row;
    }
}
