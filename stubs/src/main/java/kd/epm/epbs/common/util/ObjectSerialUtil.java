// Stand-in for the maker's shared library: object (de)serialization to text.
package kd.epm.epbs.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Base64;
import kd.bos.dataentity.entity.DynamicObject;

public final class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    /** Java serialization in Base64 text. */
    public static String toByteSerialized(Object o) {
        if (o == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toJson4Nested(Object o, Class<?> type, Class<?>... args) {
        return JSONUtils.toJson(o);
    }

    public static <T> T parseObject4Nested(String text, Class<T> type, Class<?>... args) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return JSON.parseObject(text, nested(type, args));
    }

    private static Type nested(Class<?> raw, Class<?>[] args) {
        if (args == null || args.length == 0) {
            return raw;
        }
        Type[] actual = args.clone();
        return new ParameterizedType() {
            public Type[] getActualTypeArguments() {
                return actual;
            }

            public Type getRawType() {
                return raw;
            }

            public Type getOwnerType() {
                return null;
            }
        };
    }

    /** Rebuilds a row of the entity from its exported JSON (keys = properties, "$entityname" skipped). */
    public static Object deSerializedToDynaObj(String entityName, String json) {
        JSONObject data = JSON.parseObject(json);
        data.keySet().removeIf(k -> k.startsWith("$"));
        DynamicObject row = kd.bos.host.Store.newObject(entityName);
        kd.bos.host.Store.fill(row, data);
        return row;
    }
}
