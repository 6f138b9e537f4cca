/*
 * Intercepts the export and export_batch list operations. If any selected model is a preset model,
 * it cancels the operation with a tip. Otherwise it loads the selected epdm_dm records and the
 * epdm_dm_preset records that reference them, names the file after the model numbers, and passes
 * both sets to ExportDynamicUtil to produce a .dts file.
 */
package kd.epm.epdm.formplugin.datamodel;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.export.ExportDynamicParamVo;
import kd.epm.epbs.common.export.ExportDynamicUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class ExportAndImportForListPlugin extends AbstractBaseListPlugin {


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();//操作对象
        String operateKey = operate.getOperateKey();//按钮对应的标识，如果需要区分可以获取
        if ("export".equals(operateKey) || "export_batch".equals(operateKey)){
            ListSelectedRowCollection selectedRows = getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            boolean hasPreset = false;
            for (Object pkId : primaryKeyValues) {
                // A non-null enum means the selected id is a preset model; a single preset blocks
                // the whole export.
                DataModelPresetEnum dataModelPresetEnum = DataModelPresetEnum.getDataModelPreset((Long) pkId);
                if(dataModelPresetEnum != null) {
                    hasPreset =  true;
                    break;
                }
            }
            if (hasPreset) {
                args.setCancel(true); // 中止列表按钮的标准行为
                getView().showTipNotification(ResManager.loadKDString("不允许导出预置模型。", "ExportAndImportForListPlugin_1", "epm-epml-formplugin", new Object[0]));
                return;
            }
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(primaryKeyValues, MetadataServiceHelper.getDataEntityType("epdm_dm"));
            List<String> numbers = Arrays.stream(dynamicObjects).map(e -> e.getString("number")).collect(Collectors.toList());
            // Numbers are joined with "&" and cut to 30 characters;
            // "SALES_MODEL&COST_MODEL&PROFIT_MODEL" (35) becomes "SALES_MODEL&COST_MODEL&PROFIT_".
            String fileName = String.join("&", numbers);
            if (fileName.length() > 30) {
                fileName = fileName.substring(0, 30);
            }
            List<DynamicObject> refs = new ArrayList<>(10);
            List<Long> refIds = new ArrayList<>(10);
            for(DynamicObject dynamicObject: dynamicObjects) {
                refIds.add(dynamicObject.getLong("id"));
            }
            // Finds preset rows whose datamodel is one of the exported models; if none match, refs
            // stays empty.
            DynamicObjectCollection collection = QueryServiceHelper.query("epdm_dm_preset", "id", new QFilter[]{new QFilter("datamodel", "in", refIds)});
            if(collection != null && !collection.isEmpty()) {
                List<Long> ids = collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                DynamicObject[] dmPresetArray = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("epdm_dm_preset"));
                refs = Lists.newArrayList(dmPresetArray);
            }


            // The extension is added after truncation, so it is never cut off.
            ExportDynamicParamVo exportDynamicParamVo = new ExportDynamicParamVo(getView(), fileName + ".dts", dynamicObjects, refs.toArray(new DynamicObject[0]), null, null);
            ExportDynamicUtil.export(exportDynamicParamVo);
        }
    }
}
