// Stand-in for the maker's shared library: logger factory.
package kd.epm.epbs.common.log;

import kd.bos.logging.LogFactory;

public final class EpbsLogFactory {

    private EpbsLogFactory() {
    }

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return new WatchLogger(LogFactory.getLog(clazz));
    }

    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        return getWatchLogInstance(clazz);
    }
}
