// Stand-in for the maker's SDK: a date column of a check report.
package kd.sdk.epm.epml.check.reportform.colmn;

import kd.bos.dataentity.entity.LocaleString;

public class DateTimeColumn extends Column {

    private static final long serialVersionUID = 1L;

    private final String dateRegix;

    public DateTimeColumn(String fieldKey, LocaleString caption, boolean detail, String dateRegix) {
        super(fieldKey, caption, detail, false);
        this.dateRegix = dateRegix;
    }

    /** The date pattern, e.g. "yyyy-MM-dd". */
    public String getDateRegix() {
        return dateRegix;
    }
}
