// Stand-in for the maker's shared library: a new transaction around a block.
package kd.epm.epbs.common.util;

import java.util.function.Consumer;

public final class TXUtils {

    private TXUtils() {
    }

    /** Runs the block; the embedded store commits each statement on its own. */
    public static void requiresNew(Consumer<Object> block) {
        block.accept(null);
    }
}
