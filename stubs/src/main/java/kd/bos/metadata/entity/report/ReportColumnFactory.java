// Host stand-in: builds report columns of the common field types.
package kd.bos.metadata.entity.report;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;

public class ReportColumnFactory {
    private static ReportColumn column(ReportColumn c, LocaleString caption, String fieldKey, String type) {
        c.setCaption(caption);
        c.setFieldKey(fieldKey);
        c.setFieldType(type);
        return c;
    }

    public static ReportColumn createTextColumn(LocaleString caption, String fieldKey) {
        return column(new ReportColumn(), caption, fieldKey, "text");
    }

    public static ReportColumn createIntegerColumn(LocaleString caption, String fieldKey) {
        return column(new ReportColumn(), caption, fieldKey, "integer");
    }

    public static ReportColumn createDecimalColumn(LocaleString caption, String fieldKey, int scale) {
        ReportColumn c = column(new DecimalReportColumn(), caption, fieldKey, "decimal");
        c.setScale(scale);
        return c;
    }

    public static ReportColumn createDateTimeColumn(LocaleString caption, String fieldKey, String mask) {
        ReportColumn c = column(new ReportColumn(), caption, fieldKey, "datetime");
        c.setMask(mask);
        return c;
    }

    public static ReportColumn createBaseDataColumn(LocaleString caption, String fieldKey, String entityId, String displayProp) {
        ReportColumn c = column(new ReportColumn(), caption, fieldKey, "basedata");
        c.setEntityId(entityId);
        return c;
    }

    public static ReportColumn createComboColumn(LocaleString caption, String fieldKey, int size, List<ValueMapItem> items) {
        ReportColumn c = column(new ReportColumn(), caption, fieldKey, "combo");
        c.setComboItems(items);
        return c;
    }
}
