// Stand-in for the maker's SDK: a number column of a check report.
package kd.sdk.epm.epml.check.reportform.colmn;

import kd.bos.dataentity.entity.LocaleString;

public class DecimalColumn extends Column {

    private static final long serialVersionUID = 1L;

    private final int scale;
    private final boolean zeroShow;
    private final boolean noDisplayScaleZero;

    public DecimalColumn(String fieldKey, LocaleString caption, boolean detail, int scale, boolean zeroShow,
            boolean noDisplayScaleZero) {
        super(fieldKey, caption, detail, false);
        this.scale = scale;
        this.zeroShow = zeroShow;
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public int getScale() {
        return scale;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }
}
