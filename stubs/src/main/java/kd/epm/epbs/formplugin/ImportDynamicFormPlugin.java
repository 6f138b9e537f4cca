// Stand-in for the maker's shared library: the import form of an exported package (parse it, then import it).
package kd.epm.epbs.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.export.ExportDynamicUtil;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * Operation "parse" reads the file of field "file" (a name in the export folder, or a path) into the entries
 * main_resources (rows of the custom param "entityName") and ref_resources (the other rows, with the local row of
 * the same number); "btn_import" saves the main rows and the references marked INSERT and reports the saved ids.
 */
public class ImportDynamicFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("parse".equals(e.getOperateKey())) {
            parse();
        } else if ("btn_import".equals(e.getOperateKey())) {
            for (DynamicObject row : getModel().getEntryEntity("main_resources")) {
                e.getOperationResult().getSuccessPkIds().add(importRow(row.getString("main_res_data")));
            }
            for (DynamicObject row : getModel().getEntryEntity("ref_resources")) {
                if ("INSERT".equals(row.getString("ref_importing_operation"))) {
                    importRow(row.getString("ref_res_data"));
                }
            }
        }
    }

    private void parse() {
        String name = String.valueOf(getModel().getValue("file"));
        if (name.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先上传文件。", "ImportDynamicFormPlugin_0",
                    "epm-epbs-formplugin"));
            return;
        }
        Path file = Paths.get(name).isAbsolute() ? Paths.get(name) : ExportDynamicUtil.folder().resolve(name);
        String text;
        try {
            text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        String main = (String) getView().getFormShowParameter().getCustomParam("entityName");
        IDataModel model = getModel();
        model.deleteEntryData("main_resources");
        model.deleteEntryData("ref_resources");
        for (Object o : JSON.parseArray(GZIPUtils.unZipAndBase64(text))) {
            JSONObject row = (JSONObject) o;
            String entity = row.getString("$entityname");
            String data = GZIPUtils.zipAndBase64(row.toJSONString());
            if (entity.equals(main)) {
                int i = model.createNewEntryRow("main_resources");
                model.setValue("main_res_pk", row.getLong("id"), i);
                model.setValue("main_res_number", row.getString("number"), i);
                model.setValue("main_res_data", data, i);
            } else {
                int i = model.createNewEntryRow("ref_resources");
                model.setValue("ref_res_pk", row.getString("id"), i);
                model.setValue("ref_res_number", row.getString("number"), i);
                model.setValue("ref_res_name", row.getString("name"), i);
                model.setValue("ref_res_type", entity + "(" + entity + ")", i);
                model.setValue("ref_res_data", data, i);
                List<DynamicObject> local = row.getString("number") == null ? Collections.emptyList()
                        : Store.query(entity, new QFilter("number", "=", row.getString("number")));
                model.setValue("ref_local_res_pk", local.isEmpty() ? "" : String.valueOf(local.get(0).getPkValue()), i);
            }
        }
    }

    private Object importRow(String data) {
        String json = GZIPUtils.unZipAndBase64(data);
        String entity = JSON.parseObject(json).getString("$entityname");
        return Store.save((DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(entity, json))[0];
    }
}
