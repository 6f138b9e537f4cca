// Stand-in for the maker's shared library: a model (epm_model row).
package kd.epm.epbs.common.model.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class ModelBean {

    private final Long id;
    private final String number;
    private final String showNumber;
    private final String reportType;

    public ModelBean(DynamicObject row) {
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.showNumber = row.getString("shownumber");
        this.reportType = row.getString("reporttype");
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getReportType() {
        return reportType;
    }
}
