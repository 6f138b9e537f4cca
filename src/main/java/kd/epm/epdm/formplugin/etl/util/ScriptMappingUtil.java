/*
 * Opens the ISC SQL editor as a form for one task script field, with that field's script and
 * remark as parameters.
 */
package kd.epm.epdm.formplugin.etl.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.form.FormOpener;

/**
 * Opens the script editor of a task script field; the editor answers under "get_" + field with
 * {remark, script}.
 */
public class ScriptMappingUtil {

    private ScriptMappingUtil() {
    }

    public static void openScriptEditor(AbstractFormPlugin form, IDataModel model, String field) {
        Map<String, Object> params = new HashMap<>(4);
        // The script text is read from the companion field named field plus _tag, and the remark
        // from the field itself. For field sql, that is sql_tag, and the callback key is get_sql.
        params.put("script", model.getValue(field + "_tag"));
        params.put("remark", model.getValue(field));
        FormOpener.showForm(form, "isc_sql_editor",
                ResManager.loadKDString("脚本编辑", "ScriptMappingUtil_1", "epm-epml-formplugin"), params, "get_" + field);
    }
}
