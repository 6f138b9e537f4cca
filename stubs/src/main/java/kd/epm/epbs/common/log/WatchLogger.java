// Stand-in for the maker's shared library: a logger.
package kd.epm.epbs.common.log;

import kd.bos.logging.Log;

public class WatchLogger {

    private final Log log;

    WatchLogger(Log log) {
        this.log = log;
    }

    public void info(String msg) {
        log.info(msg);
    }

    public void error(Throwable t) {
        log.error(t);
    }

    public void error(String msg, Throwable t) {
        log.error(msg, t);
    }
}
