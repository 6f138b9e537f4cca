// Stand-in for the integration service's catalog editor: save stores the iscx_catalog row and returns its id.
package kd.bos.isc.form;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CatalogEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject row = catalog();
        if (row != null) {
            getModel().setValue("number", row.getString("number"));
            getModel().setValue("name", row.getString("name"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (!"save".equals(e.getOperateKey())) {
            return;
        }
        String number = (String) getModel().getValue("number");
        if (number == null || number.trim().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请填写编码。", "CatalogEditPlugin_0", "bos-isc"));
            return;
        }
        DynamicObject row = catalog();
        Object parentId = getView().getFormShowParameter().getCustomParam("parent");
        DynamicObject parent = parentId == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(parentId.toString()), "iscx_catalog");
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("iscx_catalog");
            row.set("type", getView().getFormShowParameter().getCustomParam("type"));
            row.set("parent", parent);
            row.set("priority", 99);
        }
        row.set("number", number);
        row.set("name", getModel().getValue("name"));
        row.set("long_number", parent == null ? number : parent.getString("long_number") + "!" + number);
        SaveServiceHelper.save(new DynamicObject[] {row});
        getView().returnDataToParent(Collections.singletonMap("id", row.getPkValue()));
        getView().close();
    }

    private DynamicObject catalog() {
        Object id = getView().getFormShowParameter().getCustomParam("catalogId");
        return id == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(id.toString()), "iscx_catalog");
    }
}
