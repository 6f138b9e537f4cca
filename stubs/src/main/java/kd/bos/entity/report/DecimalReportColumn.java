// Host stand-in: a decimal column of a report list.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
    private int summary;

    public DecimalReportColumn() {
        setFieldType("decimal");
    }

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
