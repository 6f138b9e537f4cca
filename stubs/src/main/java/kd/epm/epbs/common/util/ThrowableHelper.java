// Stand-in for the maker's shared library: stack trace text.
package kd.epm.epbs.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableHelper {

    private ThrowableHelper() {
    }

    public static String toString(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
