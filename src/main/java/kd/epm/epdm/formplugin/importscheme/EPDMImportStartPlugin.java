/*
 * Imports the JSON rows of the form's data field into the entity named by the entity parameter
 * when OK is clicked. A log row is saved first so its id can be stamped on each imported row. The
 * valid rows are then saved together. Finally, the log is saved again with the total and failure
 * counts, and the counts are returned to the parent before the page closes.
 */
package kd.epm.epdm.formplugin.importscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.importscheme.EPDMImportInfo;

/**
 * Import page of a data model's list: imports the rows given as JSON (field -> value) into the list's entity,
 * keeps an import log (epdm_importlog) and returns the EPDMImportInfo. A row naming a field the entity lacks fails.
 */
public class EPDMImportStartPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            importRows();
        }
    }

    private void importRows() {
        String entity = getView().getFormShowParameter().getCustomParam("entity");
        IDataEntityType type = BusinessDataServiceHelper.newDynamicObject(entity).getDataEntityType();
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("epdm_importlog");
        log.set("datamodel", D.l(getView().getFormShowParameter().getCustomParam("dataModelId")));
        // The log is saved before the rows so that its primary key exists when the rows are
        // stamped with it.
        long logId = D.l(SaveServiceHelper.save(new DynamicObject[]{log})[0].getPkValue());
        List<DynamicObject> rows = new ArrayList<>();
        List<Object> data = JSON.parseArray(D.s(getModel().getValue("data")));
        // A missing or null data value counts as zero rows.
        if (data == null) {
            data = new ArrayList<>();
        }
        for (Object item : data) {
            JSONObject values = (JSONObject) item;
            // A row is kept only if every key is a property of the entity; otherwise it is skipped
            // and counted as a failure.
            if (values.keySet().stream().allMatch(k -> type.getProperties().containsKey(k))) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
                values.forEach(row::set);
                // Rows are stamped with the log id only when the entity has an importlog property.
                if (type.getProperties().containsKey("importlog")) {
                    row.set("importlog", logId);
                }
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        // Three rows, one of which has an unknown key, give a total of 3, a fail of 1 and 2 saved
        // rows.
        int fail = data.size() - rows.size();
        log.set("total", data.size());
        log.set("fail", fail);
        SaveServiceHelper.save(new DynamicObject[]{log});
        getView().showSuccessNotification(String.format(ResManager.loadKDString("导入完成：成功%1$s条，失败%2$s条。",
                "EPDMImportStartPlugin_0", "epm-epdm-formplugin"), rows.size(), fail));
        getView().returnDataToParent(new EPDMImportInfo(data.size(), fail, logId));
        getView().close();
    }
}
