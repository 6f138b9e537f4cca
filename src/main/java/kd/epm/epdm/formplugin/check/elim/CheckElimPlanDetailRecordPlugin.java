/*
 * Sets up the elimination detail report. It lays out the report's columns, fills the filter fields
 * from the opener's custom parameters, refreshes once, and lists the fields to export. The column
 * layout depends on the selected scenario, whose balance model supplies the per-dimension entry
 * columns, so those columns appear only when a scenario is set. Export fields are derived from the
 * same column parameters, so any column added to the layout is exported too.
 */
package kd.epm.epdm.formplugin.check.elim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDDLServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.sdk.epm.epml.check.reportform.colmn.CheckCreateColumnParam;
import kd.sdk.epm.epml.check.reportform.colmn.Column;

public class CheckElimPlanDetailRecordPlugin extends CheckElimPlanRecordPlugin {


    @Override
    public CheckCreateColumnParam initCreateColumnParam() {
        final CheckCreateColumnParam checkCreateColumnParam = new CheckCreateColumnParam();
        checkCreateColumnParam.addColumn(Column.newMainColumn("number", new LocaleString(ResManager.loadKDString("编码", "CheckElimPlanRecordPlugin_1", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainColumn("belongorg", new LocaleString(ResManager.loadKDString("所属组织", "CheckElimPlanRecordPlugin_2", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainBaseDataColumn("orgstructplan", new LocaleString(ResManager.loadKDString("组织架构方案", "CheckElimPlanRecordPlugin_3", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainBaseDataColumn("elimtmpl", new LocaleString(ResManager.loadKDString("抵销方案", "CheckElimPlanRecordPlugin_4", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainColumn("pushstatus", new LocaleString(ResManager.loadKDString("推送状态", "CheckElimPlanRecordPlugin_5", "epm-epml-formplugin", new Object[0]))));
        // Check scheme is shown as base data from epml_checktmpl, and the balance model's
        // checktmpl dimension is skipped below so the field appears once.
        checkCreateColumnParam.addColumn(Column.newMainBaseDataColumn("checktmpl", new LocaleString(ResManager.loadKDString("对账方案", "CheckElimPlanDetailRecordPlugin_7", "epm-epml-formplugin", new Object[0]))).setEntityName("epml_checktmpl"));
        checkCreateColumnParam.addColumn(Column.newMainColumn(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(), BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getContent().getLocaleString()));
        // This belongorg column is tied through its relation field key to the balance entity
        // field.
        checkCreateColumnParam.addColumn(Column.newMainColumn("belongorg", new LocaleString(ResManager.loadKDString("所属组织", "CheckElimPlanDetailRecordPlugin_1", "epm-epml-formplugin", new Object[0]))).setRelationFieldKey(BaseDataFieldEnum.BALANCE_FIELD_FENTITY.getField()));
        checkCreateColumnParam.addColumn(Column.newMainColumn(BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getField(), BaseDataFieldEnum.SYSTEM_FIELD_F_BATCHNO.getContent().getLocaleString()));
        if (getScenario() != null) {
            checkCreateColumnParam.addColumn(Column.newMainColumn("process", new LocaleString(ResManager.loadKDString("推送过程", "CheckElimPlanDetailRecordPlugin_2", "epm-epml-formplugin", new Object[0]))));
            // Null dimension fields are skipped, and the return inside the lambda ends only the
            // current field, like continue in a loop.
            CheckSceneServiceHelper.loadSceneInfo(getScenario().p1).getBalanceModel().getDimFieldMap().values().forEach((field) -> {
                if (field != null) {
                    if (BaseDataFieldEnum.BALANCE_FIELD_CHECKTMPL.getField().equals(field.getField())) {
                        return;
                    }
                    if (BaseDataFieldEnum.BALANCE_FIELD_DIFFETC.getField().equals(field.getField())) {
                        // The difference-type dimension is shown as base data from
                        // epml_checkdifftype, while other dimensions are plain entry columns.
                        checkCreateColumnParam.addColumn(Column.newEntryBaseDataColumn(field.getField(), new LocaleString(field.getContent().getLocaleValue()), "epml_checkdifftype"));
                    } else {
                        checkCreateColumnParam.addColumn(Column.newEntryColumn(field.getField(), new LocaleString(field.getContent().getLocaleValue())));
                    }
                }

            });
        }
        checkCreateColumnParam.addColumn(Column.newEntryColumn("debit", new LocaleString(ResManager.loadKDString("借方", "CheckElimPlanDetailRecordPlugin_3", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newEntryColumn("credit", new LocaleString(ResManager.loadKDString("贷方", "CheckElimPlanDetailRecordPlugin_4", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainBaseDataColumn("creator", new LocaleString(ResManager.loadKDString("创建人", "CheckElimPlanDetailRecordPlugin_5", "epm-epml-formplugin", new Object[0]))));
        checkCreateColumnParam.addColumn(Column.newMainColumn("createtime", new LocaleString(ResManager.loadKDString("创建时间", "CheckElimPlanDetailRecordPlugin_6", "epm-epml-formplugin", new Object[0]))));
        return checkCreateColumnParam;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Every id parameter goes through toLong2 and is compared with 0, so a zero scenario or
        // entity id skips that step.
        Long scenarioId = IDUtils.toLong2(this.getFormCustomParam("scenarioId"));
        Long orgStructPlan = IDUtils.toLong2(this.getFormCustomParam("orgStructPlan"));
        Long periodId = IDUtils.toLong2(this.getFormCustomParam("periodId"));
        Long entityId = IDUtils.toLong2(this.getFormCustomParam("entityActiveId"));
        if (scenarioId != 0) {
            getModel().setValue("checkscenario", scenarioId);
            // Disabling the field keeps the report pinned to the opener's scenario.
            getView().setEnable(false, "checkscenario");
        }
        // The node is selected after the scenario, whose change clears the selection, and before
        // the period, whose change refreshes the list.
        if (entityId != 0) {
            setSelectNode(entityId.toString());
        }
        getModel().setValue("period", periodId);
        getModel().setValue("orgstructplan", orgStructPlan);
        // Check and elimination template ids arrive as serialized sets, and an absent parameter
        // leaves its field unset. Each set is turned into an array before being stored in its
        // field.
        String checkTmplString = (String) this.getFormCustomParam("checkTmpls");
        if (checkTmplString != null) {
            Set<Long> checkTmpls = (Set<Long>) ObjectSerialUtil.deSerializedBytes(checkTmplString);
            getModel().setValue("checktmpls", checkTmpls.toArray());
        }
        String elimtmplsString = (String) this.getFormCustomParam("elimtmpls");
        if (elimtmplsString != null) {
            Set<Long> elimtmpls = (Set<Long>) ObjectSerialUtil.deSerializedBytes(elimtmplsString);
            getModel().setValue("elimtmpls", elimtmpls.toArray());
        }

        // A single refresh runs once every filter value is in place.
        doRefresh(false);
    }

    @Override
    protected List<String> getExportFields() {
        Set<String> fields = new TreeSet<>(Arrays.asList("number", "belongorg", "orgstructplan.name", "elimtmpl.name", "pushstatus", "elttask.name"));
        getCreateColumnParam().getColumns().values().forEach(column -> {

            if (column.isDetail()) {
                fields.add(CheckDDLServiceHelper.convertEntryFormName(column.getFieldKey()));
            } else {
                fields.add(column.getFieldKey());
            }
        });
        List<String> result = new ArrayList<>(fields);
        CheckCreateColumnHelper.dealFieldsOrder(result, FIRST_COLUMNS, LAST_COLUMNS);
        return result;
    }

    @Override
    protected ReportType getReportType() {
        return ReportType.elimDetailReport;
    }
}
