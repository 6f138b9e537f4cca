/*
 * Lists the four flow kinds, each a trigger (manual or timer) paired with a target kind (entity or
 * table).
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

/**
 * Kinds of integration data flow a task is deployed as.
 */
public enum FlowType {
    ManualEntity, ManualTable, TimerEntity, TimerTable
}
