/*
 * Holds the row total, the number of failed rows and the id of the import log, all fixed at
 * construction.
 */
package kd.epm.epdm.business.importscheme;

import java.io.Serializable;

/**
 * Result of an import, returned by the import page to its opener.
 */
public class EPDMImportInfo implements Serializable {
    private int total;
    private int fail;
    /**
     * Id of the log that records this import.
     */
    private long logId;

    public EPDMImportInfo(int total, int fail, long logId) {
        this.total = total;
        this.fail = fail;
        this.logId = logId;
    }

    public int getTotal() {
        return total;
    }

    public int getFail() {
        return fail;
    }

    public long getLogId() {
        return logId;
    }
}
