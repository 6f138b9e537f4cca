/*
 * A plain two-constant enum with no fields or lookup helpers.
 */
package kd.epm.epdm.common.enums;

/**
 * Types of an integration catalog: System nodes are preset, Module nodes are made by users.
 */
public enum CatalogTypeEnum {
    System, Module
}
