/*
 * Holds the EPM root catalog's number and long number; CatalogUtil builds its subtree filter from
 * the long number.
 */
package kd.epm.epdm.common.constant;

/** Numbers of the EPM root catalog of the integration catalogs. */
public final class EPDMCatalogConstant {

    public static final String EPM_ROOT_CATALOG_NUMBER = "EPM";

    public static final String EPM_ROOT_CATALOG_LONG_NUMBER = "EPM";

    private EPDMCatalogConstant() {
    }
}
