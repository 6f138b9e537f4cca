/*
 * Builds the catalog parameter map that is handed to the resource editors.
 */
package kd.epm.epdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epdm.common.constant.EPDMCatalogConstant;

/**
 * Catalog parameters passed to the resource editors.
 */
public class CatalogUtil {

    /**
     * @return the catalog filter of the EPM subtree ("long_number_filter")
     */
    public static Map<String, Object> getCatalogParam() {
        Map<String, Object> params = new HashMap<>(4);
        // The trailing % makes a prefix match, so EPM% covers the root and every catalog whose
        // long number starts with EPM.
        params.put("long_number_filter", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%");
        return params;
    }
}
