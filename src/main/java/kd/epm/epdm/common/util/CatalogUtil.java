package kd.epm.epdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;

/**
 * Catalog parameters passed to the resource editors, and the filter of a catalog's subtree.
 */
public class CatalogUtil {

    /**
     * @return the catalog filter of the EPM subtree ("long_number_filter")
     */
    public static Map<String, Object> getCatalogParam() {
        Map<String, Object> params = new HashMap<>(4);
        params.put("long_number_filter", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
        return params;
    }

    /**
     * @return the filter of the catalog with the long number and those below it (the long number followed by "!"),
     *         on the long-number property given
     */
    public static QFilter subtreeFilter(String property, Object longNumber) {
        return new QFilter(property, "=", longNumber).or(property, "like", longNumber + "!%");
    }
}
