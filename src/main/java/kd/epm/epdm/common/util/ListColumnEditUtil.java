/*
 * Rewrites only the display text of list cells during a package-data event, for the columns a
 * caller's filter accepts.
 */
package kd.epm.epdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Predicate;

import kd.bos.entity.datamodel.events.PackageDataEvent;

/**
 * Display formats of list cells.
 */
public class ListColumnEditUtil {

    /**
     * Cells of the matching columns show two decimals; zero shows as empty.
     */
    public static void formatDecimalAndHideZero(PackageDataEvent e, Predicate<String> propertyNameFilter) {
        // A cell keeps its current text when it has no column key, when the filter rejects its
        // key, or when its format value is not a BigDecimal (null included).
        if (e.getColKey() == null || !propertyNameFilter.test(e.getColKey()) || !(e.getFormatValue() instanceof BigDecimal)) {
            return;
        }
        BigDecimal v = (BigDecimal) e.getFormatValue();
        // signum treats 0 and 0.00 alike, so both show as empty; any other value is rounded
        // half-up to two places, e.g. 1234.565 shows as "1234.57".
        e.setFormatValue(v.signum() == 0 ? "" : v.setScale(2, RoundingMode.HALF_UP).toPlainString());
    }
}
