/*
 * Prepares the launch parameters of the DataEntity editor for an imported entity description and
 * opens that editor under the caller's callback id. A lookup of iscx_resource by number decides
 * whether the editor adds a new resource or updates an existing one. The imported details go to
 * the editor in both cases.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epdm.common.util.CatalogUtil;

/**
 * Opens the entity editor on metadata imported from a source entity.
 */
public class ImportMetaToIscxResourceHelper {

    /**
     * Opens the entity editor: a new resource (IsByImport_addNew with meta_Info) or, when a resource of the
     * number exists, that resource overwritten (IsByImport_update). The meta map holds number, name, remark,
     * catalog and details.
     */
    public static void showImportModel(Map<String, Object> meta, AbstractFormPlugin form, String callbackId) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("source_app", "epm");
        params.putAll(CatalogUtil.getCatalogParam());
        // without a catalog in the import, the catalog the list has focused
        params.put("catalog", meta.get("catalog") != null ? meta.get("catalog") : form.getView().getFormShowParameter().getCustomParam("catalog"));
        params.put("importMeta_details", meta.get("details"));
        // The match is on number alone, so a resource of any type or catalog with that number is
        // the one opened for overwrite.
        DynamicObject old = QueryServiceHelper.queryOne("iscx_resource", "id", new QFilter[]{new QFilter("number", "=", meta.get("number"))});
        // A new resource gets its number, name and remark through meta_Info. An existing one is
        // passed only by id, and its content is replaced through importMeta_details.
        if (old == null) {
            Map<String, Object> info = new HashMap<>(4);
            info.put("number", meta.get("number"));
            info.put("name", meta.get("name"));
            info.put("remark", meta.get("remark"));
            params.put("IsByImport_addNew", true);
            params.put("meta_Info", info);
        } else {
            params.put("IsByImport_update", true);
            params.put("id", old.getLong("id"));
        }
        // The callback id lets the calling form recognise the editor's return when it closes.
        FormOpener.showForm(form, ResourceTypeEnum.DataEntity.getEditFormId(), null, params, callbackId);
    }
}
