/*
 * Lists the scenario model kinds without codes; ReportType pairs them per report.
 */
package kd.epm.epdm.common.check.enums;

/**
 * Models of a check scenario; each is routed to its own entity.
 */
public enum CheckMainModelTypeEnum {
    BALANCE, ELIMINATE, ELIMINATE_ENTRY, VOURCHER
}
