/*
 * Shows a resource editor's catalog as a short path in its catalog field.
 */
package kd.epm.epdm.business.datamodel.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Display helpers of the resource editors.
 */
public class FormUtil {

    /**
     * Shows the catalog as "parent name/name" in the editor's catalog field.
     */
    public static void setCatalogDisplayName(IFormView view, IDataModel model) {
        DynamicObject catalog = (DynamicObject) model.getValue("catalog");
        // Without a catalog, nothing is changed.
        if (catalog != null) {
            DynamicObject parent = catalog.getDynamicObject("parent");
            String name = catalog.getString("name");
            // Goes up only one level. For example, parent "Finance" and catalog "Sales" give
            // "Finance/Sales", and higher ancestors are left out.
            view.getFormShowParameter().setCustomParam("catalog_displayname", parent == null ? name : parent.getString("name") + "/" + name);
            // The path lives in a custom parameter, so the field must be refreshed for it to show.
            view.updateView("catalog");
        }
    }
}
