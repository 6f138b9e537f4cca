// Host stand-in: id generation (the store's one generator).
package kd.bos.id;

import kd.bos.host.Store;

public class ID {
    public static long genLongId() {
        return Store.newId();
    }

    public static String genStringId() {
        return String.valueOf(Store.newId());
    }
}
