// Stand-in for the maker's shared library: the current user.
package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;

public final class UserUtils {

    private UserUtils() {
    }

    public static Long getUserId() {
        return D.l(RequestContext.get().getCurrUserId());
    }
}
