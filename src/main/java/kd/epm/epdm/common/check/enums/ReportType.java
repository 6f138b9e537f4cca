/*
 * Ties each check report to the main model it reads and, for detail reports, to a second model.
 */
package kd.epm.epdm.common.check.enums;

/**
 * Check reports with the scenario models they read.
 */
public enum ReportType {
    balanceReport(CheckMainModelTypeEnum.BALANCE, null),
    elimReport(CheckMainModelTypeEnum.ELIMINATE, null),
    elimDetailReport(CheckMainModelTypeEnum.ELIMINATE, CheckMainModelTypeEnum.ELIMINATE_ENTRY);

    private final CheckMainModelTypeEnum mainModel;
    /**
     * Null except in elimDetailReport, which also reads ELIMINATE_ENTRY, so callers must allow for
     * null.
     */
    private final CheckMainModelTypeEnum detailModel;

    ReportType(CheckMainModelTypeEnum mainModel, CheckMainModelTypeEnum detailModel) {
        this.mainModel = mainModel;
        this.detailModel = detailModel;
    }

    public CheckMainModelTypeEnum getMianModelTypeEnum() {
        return mainModel;
    }

    public CheckMainModelTypeEnum getDetailModelTypeEnum() {
        return detailModel;
    }
}
