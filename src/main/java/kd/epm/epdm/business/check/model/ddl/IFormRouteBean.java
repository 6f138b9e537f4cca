/*
 * Read side of a model route: entity number, table name and data model id.
 */
package kd.epm.epdm.business.check.model.ddl;

/**
 * Route of a scenario model: its entity, table and data model.
 */
public interface IFormRouteBean {
    String getFormNum();

    String getTable();

    Long getDataModelId();
}
