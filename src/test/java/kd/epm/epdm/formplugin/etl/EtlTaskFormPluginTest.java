/*
 * Drives the ETL task editor, a wizard whose steps are source, target, cleansing and start plan,
 * through scripted sessions on the etl-task seed: layout by target, step checks, how source and
 * target edits refill or reset dependent entries, pickers writing their answers back, field
 * mapping, save, deploy and close. Most tests open T001 (record 501, complete) or T002 (record
 * 502, opened as new with empty steps) and then chain further runs on the same client, so later
 * commands see the state earlier ones left behind.
 */
package kd.epm.epdm.formplugin.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;
import kd.bos.host.Store;

public class EtlTaskFormPluginTest {

    /**
     * T001 opens in edit mode with id 501, and every step passes its checks.
     */
    private static final String T001 = "edit epdm_etl_task 501 {\"number\":\"T001\",\"actType\":\"edit\",\"id\":501}\n";
    /**
     * T002 opens as new without an id, so its source and target fields start empty and fail the
     * checks.
     */
    private static final String T002 = "edit epdm_etl_task 502 {\"number\":\"T002\",\"actType\":\"new\"}\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/etl-task.json");
    }

    @Test
    public void opensWithTheLayoutOfItsTarget() {
        // T001 lands on the first tab with deploy disabled.
        String out = s.run(T001);
        assertTrue(out, out.contains("value: tabap tabpageap1") && out.contains("enable: false deploy"));
        assertTrue(out, out.contains("visible: true base_edit_btn"));
        // Task 503's target shows dimension info and the change-view button.
        out = s.run("close\nedit epdm_etl_task 503 {\"number\":\"T003\",\"actType\":\"edit\",\"id\":503}");
        assertTrue(out, out.contains("value: tarlabel 维度信息") && out.contains("visible: true changeview"));
        // T004, opened without actType, gets the tab control disabled and the toolbar and deploy
        // hidden.
        out = s.run("close\nedit epdm_etl_task 504 {\"number\":\"T004\"}");
        assertTrue(out, out.contains("enable: false tabap") && out.contains("visible: false baritemap,deploy"));
    }

    @Test
    public void nextStepValidatesTheStepsBefore() {
        // Two next presses on empty T002 mark source and target as error and leave later steps at
        // null; the tip joins both reasons in step order.
        String out = s.run(T002 + "op next\nop next");
        assertTrue(out, out.contains("value: wizardap 来源:error,目标:error,清洗加工:null,启动方案:null"));
        assertTrue(out, out.contains("notify tip: 来源：取数字段不能为空。目标：目标字段不能为空。"));
        // Jumping from step 0 to 3 checks every step in between, and all of them finish for T001.
        out = s.run("close\n" + T001 + "step wizardap 0 3");
        assertTrue(out, out.contains("value: wizardap 来源:finish,目标:finish,清洗加工:finish,启动方案:null"));
    }

    @Test
    public void sourceEditsResetDependentSettings() {
        // Clearing the source model empties the result fields.
        String out = s.run(T001 + "set datamodesrc null\nmodel");
        assertFalse(out, out.contains("result_fields[0]"));
        // An entity source with bizobject 2 shows the book-type field and presets org and period
        // filters.
        out = s.run("set sourcetype entity\nset bizobject 2\nmodel");
        assertTrue(out, out.contains("visible: true bizobject") && out.contains("visible: true booktype_src"));
        assertTrue(out, out.contains("filters[0].filter_column org.number") && out.contains("filters[1].filter_column period.number"));
        // Book type is still empty, so the next step stops on it.
        out = s.run("op next");
        assertTrue(out, out.contains("来源：账簿类型不能为空。"));
    }

    @Test
    public void entityObjectCreatesItsDataModelOnce() {
        // Choosing entity object 301 saves a new iscx_resource and points datamodesrc at it.
        String out = s.run(T002 + "set sourcetype entity\nset entityobject 301");
        assertTrue(out, out.contains("saved: iscx_resource") && out.contains("value: datamodesrc epdm_etl_task_var"));
        // Clearing and choosing the same object again reuses that model instead of saving another.
        out = s.run("set entityobject null\nset entityobject 301");
        assertFalse(out, out.contains("saved: iscx_resource"));
        assertTrue(out, out.contains("value: datamodesrc epdm_etl_task_var"));
    }

    @Test
    public void webApiSourceFillsLinkDependsAndResults() {
        // Web API 601 fills the link and the result fields; the dependency it brings cannot be
        // deleted.
        String out = s.run(T002 + "set sourcetype webapi\nset webapi 601\nop sync_api_result\nop delete_depens");
        assertTrue(out, out.contains("value: linksrc CK01") && out.contains("value: result_field_name[1] qty"));
        assertTrue(out, out.contains("notify success: 同步成功。") && out.contains("notify tip: 该依赖无法删除。"));
        // Enum editing is refused on row 0 before the import; the JSON import then makes row 0 the
        // ENUM field f1, so the second click opens the enum editor.
        out = s.run("cell api_result enum_values 0\nop api_result_json_import\n"
            + "return {\"jsonTag\":[{\"field\":\"f1\",\"label\":\"L1\",\"data_type\":\"ENUM\",\"enum_values\":[\"a\"]}]}\n"
            + "cell api_result enum_values 0");
        assertTrue(out, out.contains("notify tip: 当前配置行非枚举类型，不允许编辑枚举详情。"));
        assertTrue(out, out.contains("value: result_field_name[0] f1") && out.contains("show: iscx_dm_enum_editor"));
    }

    @Test
    public void multiDatasetSyncsDimensions() {
        // Re-picking dataset 801 refreshes the target fields with their dimension types.
        String out = s.run("edit epdm_etl_task 503 {\"id\":503}\nset multids null\nset multids 801");
        assertTrue(out, out.contains("value: field_name_tar[2] Amount") && out.contains("value: mddimtype[2] 3"));
        out = s.run("f7 datamodetar\nclose\nset sourcetype multids\nset modelsrc 10\nf7 datamodesrc\npick 104");
        // indexOf is below lastIndexOf only when the 104 md_budget line appears at least twice in
        // the output.
        assertTrue(out, out.indexOf("list: 104 md_budget") < out.lastIndexOf("list: 104 md_budget"));
        assertTrue(out, out.contains("value: datamodesrc md_budget") && out.contains("value: bizmodelsrcid 21"));
        // Syncing source dimensions from dataset 801 fills both result and parameter fields.
        out = s.run("set sourcetype multids\nset multidssrc 801\nop sync_dim_src");
        assertTrue(out, out.contains("value: result_field_name[0] Entity") && out.contains("value: param_field_name[1] Account"));
        // Without a link, the dataset picker asks for one first.
        out = s.run("set linktar null\nf7 multids");
        assertTrue(out, out.contains("notify tip: 请先选择连接配置信息"));
    }

    @Test
    public void targetEditsRefillAndGuardTheFields() {
        // Re-picking target model 102 refills tar_fields from that model.
        String out = s.run(T001 + "set datamodetar null\nset datamodetar 102\nmodel");
        assertTrue(out, out.contains("tar_fields[2].field_name_tar cust_name"));
        // A required field cannot be deleted, and turning aggregation off clears the group field,
        // which must be the last output.
        out = s.run("cell tar_fields is_required 0\nop deleteentry_tar_col\nset isaggr true\nset groupfield g1\nset isaggr false");
        assertTrue(out, out.contains("notify tip: 必填字段不允许删除。") && out.endsWith("value: groupfield "));
    }

    @Test
    public void allowedDeleteRemovesTheTickedRows() {
        // Rows 2 and 1 are ticked in descending order, and only row 0 is left afterwards.
        String out = s.run(T001 + "addrow tar_fields\nselect tar_fields 2,1\nop deleteentry_tar_col\nmodel");
        assertTrue(out, out.contains("tar_fields[0].field_name_tar order_no") && !out.contains("tar_fields[1]"));
    }

    @Test
    public void pickersWriteTheirAnswerBack() {
        // Each click opens a dialog that the following return line answers; the answers land in
        // schedule, query_script and query_script_tag.
        String out = s.run(T001 + "click schedule\nreturn {\"cron_expr\":\"0 0 1 * * ?\"}\n"
            + "click btn_open_query_script\nreturn {\"remark\":\"订单查询\",\"script\":\"select 1\"}");
        assertTrue(out, out.contains("show: epdm_etl_cron") && out.contains("value: schedule 0 0 1 * * ?"));
        assertTrue(out, out.contains("value: query_script 订单查询") && out.contains("value: query_script_tag select 1"));
        // The row travels in customData.$row, so the picked field is written to row 2; the picker
        // was opened for resource 101.
        out = s.run("addrow result_fields\ncell result_fields field_name 2\nclick field_name\n"
            + "return [{\"fullnumber\":\"customer\",\"label\":\"客户\",\"type\":\"varchar\",\"customData\":{\"$row\":2}}]\nmodel");
        assertTrue(out, out.contains("\"resourceId\":101") && out.contains("result_fields[2].field_name customer"));
    }

    @Test
    public void modelPickersListTheModelsOfTheKind() {
        // T001's source kind lists 2 models and never ent_material, which only the entity source
        // kind lists.
        String out = s.run(T001 + "f7 datamodesrc");
        assertTrue(out, out.contains("list: billlistap 2 rows") && !out.contains("ent_material"));
        out = s.run("close\nset sourcetype entity\nf7 datamodesrc");
        assertTrue(out, out.contains("list: billlistap 1 rows\nlist: 103 ent_material"));
        // Link 2 gives 3 target models; with no link, the picker does not open at all.
        out = s.run("close\nset linktar 2\nf7 datamodetar");
        assertTrue(out, out.contains("list: billlistap 3 rows"));
        out = s.run("close\nset linktar null\nf7 datamodetar");
        assertTrue(out, out.contains("notify tip: 请先选择连接配置。") && !out.contains("show: epdm_dm"));
    }

    @Test
    public void filterVariablesNeedTheSwitchAndGoWithAValue() {
        // The variable picker needs isvar first; once it is on, picking 401 writes <%v_org%> as
        // the fixed value.
        String out = s.run(T001 + "addrow filters\nf7 vars_basedata\nsetrow filters 0 isvar true\nf7 vars_basedata\npick 401");
        assertTrue(out, out.contains("notify tip: 请先开启动态参数。") && out.contains("value: filter_value_fixed[0] <%v_org%>"));
        // An is_null compare clears both the variable flag and the value.
        out = s.run("setrow filters 0 filter_compare is_null\nmodel");
        assertTrue(out, out.contains("filters[0].isvar false") && out.contains("filters[0].filter_value_fixed \n"));
    }

    @Test
    public void autoMappingMatchesNamesLabelsThenHistory() {
        // Auto mapping matches by field name first, giving amount and customer.
        String out = s.run(T001 + "set datamodetar null\nset datamodetar 102\naddrow result_fields\n"
            + "setrow result_fields 2 field_name customer\nop auto_mapping");
        assertTrue(out, out.contains("value: src_column[1] amount") && out.contains("value: src_column[2] customer"));
        // With row 2 labelled 顾客 the match still goes to customer, and the description takes the
        // label.
        out = s.run("setrow result_fields 2 field_label 顾客\nop auto_mapping");
        assertTrue(out, out.contains("value: src_column[2] customer") && out.contains("value: src_desc[2] 顾客"));
    }

    @Test
    public void changeViewSwitchesToTheMidTableAfterYes() {
        // Task 503 switches to the mid-table view only after yes answers the confirm; the default
        // measure is set and the mid-table controls are shown.
        String out = s.run("edit epdm_etl_task 503 {\"id\":503}\nop changeview\nyes");
        assertTrue(out, out.contains("confirm: 切换模式是不可逆操作，是否确认切换？"));
        assertTrue(out, out.contains("value: defaultmeasure amount_value\nvalue: ischangeview 1"));
        assertTrue(out, out.contains("visible: true src_to_mid_area,changeviewbuttons"));
        // Moving from step 0 to 2 fills mid_to_tar from the target dimensions.
        out = s.run("step wizardap 0 2\nmodel");
        assertTrue(out, out.contains("mid_to_tar[0].mid2_tar_column Entity") && out.contains("mid_to_tar[0].mid2_tar_desc 组织"));
        // T001 needs a redeploy first, so no switch happens.
        out = s.run("close\n" + T001 + "op changeview\nyes");
        assertTrue(out, out.contains("notify tip: 请先重新部署采集任务。") && !out.contains("ischangeview 1"));
    }

    @Test
    public void bcmTargetShowsItsStoredClearRangeUntilSaved() {
        // Task 503 shows its stored clear range (dimension 组织, member 华东), and saving deletes
        // stored config 951.
        String out = s.run("edit epdm_etl_task 503 {\"id\":503}");
        assertTrue(out, out.contains("value: otherdim 组织") && out.contains("\"memberName\":\"华东\""));
        assertTrue(out, s.run("op save").contains("deleted: epdm_cleardataconfig 951"));
        // The return answers the range dialog, opened with app cm, with a JSON string of the
        // picked dimensions, which lands in clearrangevalue.
        out = s.run("click otherdim\nreturn \"[{\\\"number\\\":\\\"Entity\\\",\\\"name\\\":\\\"组织\\\"}]\"");
        assertTrue(out, out.contains("show: epdm_cleardata_range {\"app\":\"cm\"")
            && out.contains("value: clearrangevalue [{\"number\":\"Entity\""));
    }

    @Test
    public void stepFourBuildsParametersOfVariableFilters() {
        // At step 4, the variable filter on order_no with = becomes parameter order_no_eq, named
        // from the column label, and that parameter cannot be deleted.
        String out = s.run(T001 + "addrow filters\nsetrow filters 0 filter_column order_no\nsetrow filters 0 filter_compare =\n"
            + "setrow filters 0 isvar true\nstep wizardap 0 3\ncell params param_number 0\nop delete_param\nmodel");
        assertTrue(out, out.contains("notify tip: 参数order_no_eq无法删除") && out.contains("params[0].param_name 订单号"));
    }

    @Test
    public void saveSetsTheStatusAndDisablesTheFlow() {
        // Saving a complete task enables deploy and logs the save; the data flow must be saved
        // before the last save of the task record.
        String out = s.run(T001 + "op save");
        assertTrue(out, out.contains("notify success: 保存成功。") && out.contains("enable: true deploy"));
        assertTrue(out, out.contains("log: epdm_etl_task 保存: 编码：T001"));
        assertTrue(out, out.indexOf("saved: iscx_data_flow 501") > 0
            && out.indexOf("saved: iscx_data_flow 501") < out.lastIndexOf("saved: epdm_etl_task 501"));
        // Reopening keeps deploy enabled, so the enabled state is stored and not only set for the
        // session.
        out = s.run("close\n" + T001);
        assertTrue(out, out.contains("enable: true deploy"));
        // T002 still saves, but as draft, with the failed checks as the reason.
        out = s.run("close\n" + T002 + "op save");
        assertTrue(out, out.contains("notify tip: 保存成功，状态为[草稿]，原因如下：来源：取数字段不能为空。"));
    }

    @Test
    public void saveAppendsThePresetRowsOfAPresetTarget() {
        // Target model 1001 carries preset rows, so saving appends them after the user's row.
        String out = s.run(T001 + "set datamodetar 1001\nsetrow tar_fields 0 is_candidate_key true\nstep wizardap 0 2\nop save");
        assertTrue(out, out.contains("notify success: 保存成功。"));
        StringBuilder rows = new StringBuilder();
        Store.load("epdm_etl_task", 501L).getDynamicObjectCollection("mapping_entries")
            .forEach(r -> rows.append(r.getString("tar_column")).append('=').append(r.getString("tar_desc"))
                .append('/').append(r.getString("fixed_value")).append(';'));
        // Each row reads tar_column=tar_desc/fixed_value: order_no has no fixed value,
        // fcollecttask holds the task number and fbatchno holds 0.
        assertEquals("order_no=订单号/;fcollecttask=采集任务/T001;fbatchno=批次号/0;", rows.toString());
    }

    @Test
    public void deployFromTheEditorEnablesTheFlow() {
        // Deploy needs a status other than draft, so it fails until a save has run.
        String out = s.run(T001 + "op deploy");
        assertTrue(out, out.contains("notify error: 当前任务状态为草稿，不满足部署条件。"));
        out = s.run("op save\nop deploy\nmodel");
        assertTrue(out, out.contains("notify success: 部署成功。") && out.contains("value: status deployed"));
        // T002 fails its checks, and the deploy error carries the reason.
        out = s.run("close\n" + T002 + "op deploy");
        assertTrue(out, out.contains("notify error: 部署失败：来源：取数字段不能为空。"));
    }

    @Test
    public void otherOperationsOpenTheirForms() {
        // base_edit opens the base-info form in edit mode; viewdata opens the preview and logs it.
        String out = s.run(T001 + "op base_edit\nclose\nop viewdata");
        assertTrue(out, out.contains("show: epdm_etl_info") && out.contains("\"actType\":\"edit\""));
        assertTrue(out, out.contains("show: epdm_etl_data_view") && out.contains("log: epdm_etl_task 数据预览"));
        assertTrue(out, s.run("close").contains("close: epdm_etl_task"));
    }

    @Test
    public void mappedRowsOfTargetFieldsAreKept() {
        // After auto mapping, a row mapped to target order_no cannot be deleted; the row is named
        // 1-based.
        String out = s.run(T001 + "op auto_mapping\ncell mapping_entries tar_column 0\nop deleteentry_mapping");
        assertTrue(out, out.contains("notify tip: 第1行，目标字段为order_no的记录不允许删除。"));
    }

    @Test
    public void saveReportsMappingsOfDifferentTypes() {
        // Changing amount's type to varchar makes the mapped types differ; save still succeeds but
        // with a tip.
        String out = s.run(T001 + "setrow tar_fields 1 data_type_tar varchar\nop save");
        assertTrue(out, out.contains("notify tip: 保存成功，字段映射中目标字段“金额”与来源字段的数据类型不一致"));
    }

    @Test
    public void mappingToSeveralTargetFieldsSaves() {
        // A comma list of two targets in one row saves without falling back to draft.
        String out = s.run(T001 + "setrow mapping_entries 0 tar_column order_no,amount\nop save");
        assertTrue(out, out.contains("保存成功") && !out.contains("状态为[草稿]"));
    }

    @Test
    public void sourceColumnPickerOffersTheQueryFields() {
        // The picker tree lists amount but not customer; choosing entry 1 (amount) lets step 3
        // finish.
        String out = s.run(T001 + "step wizardap 0 2\ncell mapping_entries src_column 0\nclick src_column\n"
            + "select entryentity 1\nop btnok\nstep wizardap 2 3\nmodel");
        assertTrue(out, out.contains("tree: treeviewap   2 金额") && !out.contains("tree: treeviewap   3 客户"));
        assertTrue(out, out.contains("mapping_entries[0].src_column amount") && out.contains("清洗加工:finish"));
    }

    @Test
    public void midToTargetPickerListsTheTargetModel() {
        // With change view on, the mid-to-target picker lists target model 102.
        String out = s.run(T001 + "set ischangeview 1\naddrow mid_to_tar\nclick mid2_tar_column");
        assertTrue(out, out.contains("show: epdm_etl_field_select") && out.contains("\"resourceId\":102"));
    }

    @Test
    public void measurePickerOffersNumericResultsAndKeepsTheRest() {
        // The measure picker offers only numeric results such as qty, not code, and closing it
        // leaves api_result unchanged.
        String out = s.run(T002 + "set sourcetype webapi\nset webapi 601\nop sync_api_result\nclick defaultmeasure\nclose\nmodel");
        assertTrue(out, out.contains("\"fullnumber\":\"qty\"") && !out.contains("\"fullnumber\":\"code\""));
        assertTrue(out, out.contains("api_result[0].result_field_name code"));
    }

    @Test
    public void clearRangeNeedsPreclearAndKeepsTheDialogRows() {
        // The first click is refused before preclear; the dialog then opens for model 102, and the
        // two rows are joined with and into the display text while the raw rows are kept too.
        String out = s.run(T001 + "click clearrange\nset preclear true\nclick clearrange\naddrow filterentry\n"
            + "setrow filterentry 0 field order_no\nsetrow filterentry 0 name 订单号\nsetrow filterentry 0 comparetype =\n"
            + "setrow filterentry 0 value A1\naddrow filterentry\nsetrow filterentry 1 field amount\nsetrow filterentry 1 name 金额\n"
            + "setrow filterentry 1 comparetype in\nsetrow filterentry 1 params_value <%qty_in%>\nop btnok");
        assertTrue(out, out.contains("notify tip: 请先打开前置清数开关。") && out.contains("\"dataModelId\":102"));
        assertTrue(out, out.contains("value: clearrange 订单号 = A1 and 金额 in <%qty_in%>") && out.contains("\"field\":\"order_no\""));
    }

    @Test
    public void defaultMemberPickerOpensForNormalDimensionsOnly() {
        // In task 505, row 0's normal dimension Entity opens the member picker, while row 1's
        // extension dimension has nothing to pick.
        String out = s.run("edit epdm_etl_task 505 {\"id\":505}\nop next\nop next\ncell mapping_entries fixed_value 0\n"
            + "click fixed_value\nclose\ncell mapping_entries fixed_value 1\nclick fixed_value");
        assertTrue(out, out.contains("show: epm_dimmember_f7") && out.contains("\"dimNumber\":\"Entity\""));
        assertTrue(out, out.contains("notify tip: 扩展维无基础资料选择。"));
    }

    @Test
    public void multiDatasetTargetWithPickedDefaultMembersDeploys() {
        // Builds a multi-dataset mapping: fixed value 1001 on row 1, picked member E01 on row 0,
        // constant Value on row 2 with no source column, and a default measure; save and deploy
        // both succeed and the flow is stored as ManualEntity.
        String out = s.run("edit epdm_etl_task 505 {\"id\":505}\naddrow result_fields\nsetrow result_fields 0 field_name customer\n"
            + "addrow result_fields\nsetrow result_fields 1 field_name amount\nset datamodetar 104\nstep wizardap 0 2\n"
            + "op auto_mapping\nsetrow mapping_entries 1 fixed_value 1001\ncell mapping_entries fixed_value 0\nclick fixed_value\n"
            + "pick 901\nsetrow mapping_entries 2 src_column \nsetrow mapping_entries 2 fixed_value Value\n"
            + "set defaultmeasure amount\nop save\nop deploy");
        assertTrue(out, out.contains("list: 901 E01 华东") && out.contains("value: fixed_value[0] E01"));
        assertTrue(out, out.contains("notify success: 保存成功。") && out.contains("notify success: 部署成功。"));
        assertEquals("ManualEntity", Store.load("iscx_data_flow", 505L).getString("type"));
    }

    @Test
    public void dimensionReferenceOfAParameterIsWrittenToItsRow() {
        // Parameter org_in, mapped from an org source column, opens the reference dialog; OK
        // writes type EpmDimension and shows 组织.
        String out = s.run("edit epdm_etl_task 505 {\"id\":505}\nop next\nop next\nsetrow mapping_entries 0 src_column org\n"
            + "addrow params\nsetrow params 0 param_number org_in\ncell params param_refshow 0\nclick param_refshow\nop ok");
        assertTrue(out, out.contains("show: epdm_etl_param_ref") && out.contains("value: param_reftype[0] EpmDimension"));
        assertTrue(out, out.contains("value: param_refshow[0] 组织"));
    }

    @Test
    public void mappingFollowsTheTargetAndResultFieldsFromStepThree() {
        // Reaching step 3 rebuilds the mapping: new target cust_name gets a row, order_no keeps
        // its source, and row 1, whose result field was renamed to customer, loses its source
        // column.
        String out = s.run(T001 + "addrow tar_fields\nsetrow tar_fields 2 field_name_tar cust_name\n"
            + "setrow result_fields 1 field_name customer\nstep wizardap 0 2\nmodel");
        assertTrue(out, out.contains("mapping_entries[2].tar_column cust_name"));
        assertTrue(out, out.contains("mapping_entries[0].src_column order_no") && out.contains("mapping_entries[1].src_column \n"));
    }

    @Test
    public void closeAsksOnlyAfterRealChanges() {
        // Moving between steps alone is not a change, so close does not ask.
        String out = s.run(T001 + "op next\nclose");
        assertTrue(out, out.contains("close: epdm_etl_task") && !out.contains("confirm:"));
        // A real edit makes close ask; no keeps the form open, and yes closes it.
        out = s.run(T001 + "set remark x\nclose\nno");
        assertTrue(out, out.contains("confirm: 内容已修改，是否不保存直接关闭？") && !out.contains("close: epdm_etl_task"));
        assertTrue(out, s.run("close\nyes").contains("close: epdm_etl_task"));
    }
}
