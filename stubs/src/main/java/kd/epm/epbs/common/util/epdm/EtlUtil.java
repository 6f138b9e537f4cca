// Stand-in for the maker's shared library: duration text of data-flow runs.
package kd.epm.epbs.common.util.epdm;

import kd.bos.dataentity.resource.ResManager;

public final class EtlUtil {

    private EtlUtil() {
    }

    public static String formatDuring(long millis) {
        long s = millis / 1000;
        long h = s / 3600;
        long m = s % 3600 / 60;
        StringBuilder b = new StringBuilder();
        if (h > 0) {
            b.append(h).append(ResManager.loadKDString("小时", "EtlUtil_0", "epm-epbs-common"));
        }
        if (h > 0 || m > 0) {
            b.append(m).append(ResManager.loadKDString("分", "EtlUtil_1", "epm-epbs-common"));
        }
        return b.append(s % 60).append(ResManager.loadKDString("秒", "EtlUtil_2", "epm-epbs-common")).toString();
    }
}
