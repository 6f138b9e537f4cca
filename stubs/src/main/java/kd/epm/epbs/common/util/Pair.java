// Stand-in for the maker's shared library: a serializable pair.
package kd.epm.epbs.common.util;

import java.io.Serializable;

public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    public A p1;
    public B p2;

    /** For building a pair from JSON ({"p1": .., "p2": ..}). */
    private Pair() {
    }

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }
}
