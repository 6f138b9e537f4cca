/*
 * Opens the modal import-start page for a data model, passing the model id and the calling form's
 * entity id so the page can return its result to the caller.
 */
package kd.epm.epdm.business.importscheme;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Import of data-model rows.
 */
public class EPDMImportSchemeHelper {

    /**
     * Opens the import page of the data model; it returns an EPDMImportInfo to the callback.
     */
    public static void openImportStartPage(IFormView view, Long dataModelId, CloseCallBack closeCallBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("epdm_importstart");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("dataModelId", dataModelId);
        // The entity of the calling view travels with the model id.
        p.setCustomParam("entity", view.getEntityId());
        // Without a callback the page still opens, but nothing receives its EPDMImportInfo.
        if (closeCallBack != null) {
            p.setCloseCallBack(closeCallBack);
        }
        view.showForm(p);
    }
}
