// Stand-in for the maker's shared library: batch slicing.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public final class BatchProcessHelper {

    private BatchProcessHelper() {
    }

    public static <T> void batchConsume(Collection<T> all, int size, Consumer<List<T>> consumer) {
        if (all == null || all.isEmpty()) {
            return;
        }
        List<T> list = new ArrayList<>(all);
        for (int i = 0; i < list.size(); i += size) {
            consumer.accept(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
    }
}
