// Host stand-in: loggers writing to standard error.
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {
    public static Log getLog(Class<?> c) {
        return getLog(c.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void out(String level, String msg, Throwable t) {
                System.err.println(level + " " + name + ": " + msg + (t == null ? "" : " " + t));
            }

            @Override
            public void info(String msg) {
                out("INFO", msg, null);
            }

            @Override
            public void info(String msg, Object... args) {
                out("INFO", msg + " " + Arrays.toString(args), null);
            }

            @Override
            public void warn(String msg) {
                out("WARN", msg, null);
            }

            @Override
            public void warn(String msg, Throwable t) {
                out("WARN", msg, t);
            }

            @Override
            public void warn(Throwable t) {
                out("WARN", "", t);
            }

            @Override
            public void error(String msg) {
                out("ERROR", msg, null);
            }

            @Override
            public void error(String msg, Throwable t) {
                out("ERROR", msg, t);
            }

            @Override
            public void error(Throwable t) {
                out("ERROR", "", t);
            }
        };
    }
}
