// Host stand-in: the record of what the forms do, printed by the runner and read by the tests.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

/**
 * One line per thing the forms did ("kind: text"). The runner prints the lines of each command;
 * tests read them through {@link #take()}.
 */
public final class Out {

    private static final List<String> LINES = new ArrayList<>();

    private Out() {
    }

    /** Records one line such as {@code notify success: 删除成功。}. */
    public static synchronized void line(String kind, Object text) {
        LINES.add(kind + ": " + text);
    }

    /** Returns the lines recorded since the last call and forgets them. */
    public static synchronized List<String> take() {
        List<String> lines = new ArrayList<>(LINES);
        LINES.clear();
        return lines;
    }
}
