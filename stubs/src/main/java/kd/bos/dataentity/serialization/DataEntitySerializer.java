// Host stand-in: serializes data entities and results to JSON text.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class DataEntitySerializer {
    public static String serializerToString(Object o, DataEntitySerializerOption option) {
        // The option argument is ignored in this stub, and a row is written as its plain value
        // map.
        return JSON.toJSONString(o instanceof DynamicObject ? ((DynamicObject) o).values() : o);
    }

    public static String serializerToString(Object o) {
        return serializerToString(o, new DataEntitySerializerOption());
    }
}
