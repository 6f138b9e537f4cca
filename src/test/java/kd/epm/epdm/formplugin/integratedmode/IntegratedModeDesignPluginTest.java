/*
 * Drives the integrated-model designer, whose custom control exchanges named events with the form.
 * The control sends EVENT_* requests with JSON data, and the form answers with DATA_* or the same
 * event name, shown as output lines. Tests cover init and tree loading, table info, preview, save,
 * deploy to the data-model and emr apps, the checks that block deploy, and the dialogs opened from
 * toolbar items and designer events whose results go back to the control. In several flows a
 * toolbar item such as save or deploy comes before the control event carrying the design.
 */
package kd.epm.epdm.formplugin.integratedmode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Client;

public class IntegratedModeDesignPluginTest {

    /**
     * Design with two nodes, balance table 200 and output out, joined by one edge. It has two
     * checked fields, and ffendingbalance is renamed to famount at the output. Tests reuse it as
     * is or edit its number and name.
     */
    static final String DESIGN = "{\"number\":\"IM1\",\"name\":\"组合模型1\",\"flowNodes\":[{\"id\":\"200\",\"name\":\"余额表\","
            + "\"number\":\"t_epdm_balance\",\"modelType\":\"DataTable\",\"fromModelId\":\"200\",\"config\":{\"tableFields\":["
            + "{\"id\":\"200--ffaccount\",\"number\":\"ffaccount\",\"name\":\"科目\",\"dataType\":\"varchar\",\"fromTable\":\"t_epdm_balance\",\"checked\":true},"
            + "{\"id\":\"200--ffendingbalance\",\"number\":\"ffendingbalance\",\"name\":\"期末余额\",\"dataType\":\"decimal\",\"fromTable\":\"t_epdm_balance\",\"checked\":true}]}},"
            + "{\"id\":\"out\",\"name\":\"输出\",\"number\":\"out\",\"fieldRenames\":{\"t_epdm_balance.ffendingbalance\":\"famount\"}}],"
            + "\"flowEdges\":[{\"source\":\"200\",\"target\":\"out\"}]}";

    private Client s;

    @Before
    public void setUp() {
        // Every test starts with the designer open on data model 100 in catalog 11; tests needing
        // another model close it and reopen.
        s = Client.start("seed/im-model.json");
        s.run("open epdm_integrated_mode {\"datamodel\":100L,\"catalog\":\"11\"}");
    }

    /**
     * Wraps JSON text as the string value of data, the way event payloads carry it, with fastjson
     * escaping the inner quotes.
     */
    private static String data(String json) {
        JSONObject o = new JSONObject();
        o.put("data", json);
        return o.toJSONString();
    }

    /**
     * Node payload for table 200 of type DataTable under the given table number.
     */
    private static String node(String number) {
        return data("{\"id\":\"200\",\"type\":\"DataTable\",\"number\":\"" + number + "\",\"name\":\"余额表\"}");
    }

    @Test
    public void initSendsDesignLabelAndTree() {
        // Init echoes its event name as data. DATA_INIT loads the design and sets the label to
        // number and name, and the tree init lists table 200 with catalog 11 as pid.
        String out = s.run("event customcontrolap EVENT_INIT {}\nevent customcontrolap DATA_INIT {}\nevent customcontrolap EVENT_TREE_INIT {}");
        assertTrue(out, out.contains("{\"data\":\"EVENT_INIT\",\"eventName\":\"EVENT_INIT\"}"));
        assertTrue(out, out.contains("value: labelap IM1 组合模型1"));
        assertTrue(out, out.contains("\"eventName\":\"DATA_INIT\""));
        assertTrue(out, out.contains("\"number\":\"t_epdm_balance\",\"name\":\"余额表\",\"pid\":\"11\",\"id\":\"200\"}],\"eventName\":\"EVENT_TREE_INIT\""));
    }

    @Test
    public void queryTableInfoSendsTheFieldsOrRefusesAMissingTable() {
        // replaceAll on }$ adds primaryKey to the outer object after data, and both answers must
        // echo it; a missing table gets empty data plus an error notice.
        String out = s.run("event customcontrolap EVENT_QUERY_TABLE_INFO " + node("t_epdm_balance").replaceAll("}$", ",\"primaryKey\":\"k1\"}"));
        assertTrue(out, out.contains("\"id\":\"2000--ffendingbalance\""));
        assertTrue(out, out.contains("\"primaryKey\":\"k1\""));
        out = s.run("event customcontrolap EVENT_QUERY_TABLE_INFO " + node("t_none").replaceAll("}$", ",\"primaryKey\":\"k2\"}"));
        assertTrue(out, out.contains("{\"data\":{},\"eventName\":\"EVENT_QUERY_TABLE_INFO\",\"primaryKey\":\"k2\"}"));
        assertTrue(out, out.contains("notify error: 模型表不支持使用"));
    }

    @Test
    public void queryTableInfoOfAStructWithoutBizModelSendsNothing() {
        // A DataStruct node with no business model gets neither an error nor any reply.
        String out = s.run("event customcontrolap EVENT_QUERY_TABLE_INFO " + data("{\"id\":\"200\",\"type\":\"DataStruct\",\"number\":\"t_epdm_balance\"}"));
        assertFalse(out, out.contains("error:") || out.contains("EVENT_QUERY_TABLE_INFO"));
    }

    @Test
    public void previewRunsTheFlow() {
        // The preview item, then the preview event, runs the flow and returns rows in item2
        // starting with account 1001.
        String out = s.run("item toolbarap preview\nevent customcontrolap EVENT_PREVIEW_MODEL " + data(DESIGN));
        assertTrue(out, out.contains("\"eventName\":\"DATA_PREVIEW_MODEL\""));
        assertTrue(out, out.contains("\"item2\":[{\"ffaccount\":\"1001\""));
    }

    @Test
    public void saveStoresTheDesign() {
        // Saves a design with a new name; the DATA_INIT that follows shows that name in the label,
        // so the save was stored.
        String changed = DESIGN.replace("组合模型1", "组合模型X");
        String out = s.run("item toolbarap save\nevent customcontrolap EVENT_SAVE " + data(changed) + "\nevent customcontrolap DATA_INIT {}");
        assertTrue(out, out.contains("\"eventName\":\"DATA_SAVE\""));
        assertTrue(out, out.contains("notify success: 保存成功。"));
        assertTrue(out, out.contains("value: labelap IM1 组合模型X"));
    }

    @Test
    public void deployCreatesTheTableAndAVersion() {
        // DESIGN goes unwrapped as this payload. Deploy saves a version row listed as IM1_V1 from
        // the model number and re-enables the deploy item, and afterwards basic_info refuses
        // because the model is deployed.
        String out = s.run("item toolbarap deploy\nevent customcontrolap EVENT_DEPLOY " + DESIGN + "\nrows epdm_dm_deploy_manage");
        assertTrue(out, out.contains("\"eventName\":\"DATA_DEPLOY\""));
        assertTrue(out, out.contains("notify success: 执行成功。"));
        assertTrue(out, out.contains("saved: epdm_dm_deploy_manage"));
        assertTrue(out, out.contains("enable: true deploy\nlist: 5 IM1_V1 组合模型1\nlist: 1"));
        out = s.run("item toolbarap basic_info");
        assertTrue(out, out.contains("notify error: 模型已部署，不允许修改模型。"));
    }

    @Test
    public void deployOfAnEmrModelGoesToTheOtherApp() {
        // Model 102 is an emr model; the extra top-level modelId, domainId and bizModelId make
        // deploy save emr_bizmodel 55 as well as the version row.
        s.run("close\nopen epdm_integrated_mode {\"datamodel\":102L,\"catalog\":\"11\"}");
        String design = DESIGN.replace("\"number\":\"IM1\",\"name\":\"组合模型1\"", "\"number\":\"EMR2\",\"name\":\"经营组合\"")
                .replaceAll("}$", ",\"modelId\":\"7\",\"domainId\":\"8\",\"bizModelId\":\"55\"}");
        String out = s.run("event customcontrolap EVENT_DEPLOY " + design + "\nrows emr_bizmodel");
        assertTrue(out, out.contains("saved: emr_bizmodel 55"));
        assertTrue(out, out.contains("notify success: 执行成功。"));
        assertTrue(out, out.contains("saved: epdm_dm_deploy_manage"));
    }

    @Test
    public void deployRefusesChangedOrSingleNodeDesigns() {
        // A design that differs from the saved one is refused and the deploy item is not disabled;
        // model 101 with one node and no edges is refused as single-node.
        String out = s.run("event customcontrolap EVENT_DEPLOY " + DESIGN.replace("组合模型1", "X"));
        assertTrue(out, out.contains("notify error: 数据变更，请保存后再部署。"));
        assertFalse(out, out.contains("enable: false deploy"));
        s.run("close\nopen epdm_integrated_mode {\"datamodel\":101L}");
        out = s.run("event customcontrolap EVENT_DEPLOY {\"number\":\"IM2\",\"name\":\"单节点模型\",\"flowNodes\":[{\"id\":\"200\",\"number\":\"t_epdm_balance\"}],\"flowEdges\":[]}");
        assertTrue(out, out.contains("notify error: 单节点不能部署。"));
    }

    @Test
    public void closeReturnsSuccess() {
        // Close returns msg success before the form closes.
        String out = s.run("item toolbarap close");
        assertTrue(out, out.contains("return: {\"msg\":\"success\"}\nclose: epdm_integrated_mode"));
    }

    @Test
    public void basicInfoOpensTheEditFormAndRelabels() {
        // Renaming in the basic-info form relabels the designer with the number and the new name.
        String out = s.run("item toolbarap basic_info\nset name 新名称\nclick btnok");
        assertTrue(out, out.contains("show: epdm_integrated_mode_add"));
        assertTrue(out, out.contains("value: labelap IM1 新名称"));
    }

    @Test
    public void storageSchemeSavedOrEnabledIsReported() {
        // The storage-scheme dialog opens modal for data model 100, and executing it reports
        // enabled.
        String out = s.run("item toolbarap storage_scheme\nclick btnexcute");
        assertTrue(out, out.contains("show: epdm_dm_storage_scheme {\"datamodel\":100} Modal"));
        assertTrue(out, out.contains("notify success: 启用成功。"));
    }

    @Test
    public void variablesAreConfiguredAndSentBack() {
        // Variable config sends the variables to a dialog; the edited value comes back both as
        // DATA_VARIABLE_CONFIG and in the answer to EVENT_GET_VARIABLES.
        String out = s.run("item toolbarap variable_config\nevent customcontrolap EVENT_VARIABLE_CONFIG "
                + data("[{\"number\":\"period\",\"name\":\"期间\",\"value\":\"2026-01\"}]")
                + "\nsetrow entryentity 0 value 2026-02\nclick btnok\nevent customcontrolap EVENT_GET_VARIABLES {}");
        assertTrue(out, out.contains("\"eventName\":\"DATA_VARIABLE_CONFIG\""));
        assertTrue(out, out.contains("{\"data\":[{\"name\":\"期间\",\"number\":\"period\",\"value\":\"2026-02\"}],\"eventName\":\"DATA_GET_VARIABLES\"}"));
        assertTrue(out, out.contains("\"value\":\"2026-02\"}],\"eventName\":\"EVENT_GET_VARIABLES\"}"));
    }

    @Test
    public void calcFieldResultGoesToTheDesigner() {
        // The calc-field event opens the calculated-field dialog with its payload; on btnok the
        // script goes back in an EVENT_CALC_FIELD message.
        String out = s.run("event customcontrolap EVENT_CALC_FIELD {\"field\":\"fcalc\",\"fieldname\":\"计算\",\"returntype\":\"decimal\",\"$row\":2}"
                + "\nset script ABS(ffendingbalance)\nop btnok");
        assertTrue(out, out.contains("show: epdm_analysis_func_undm"));
        assertTrue(out, out.contains("\"script\":\"ABS(ffendingbalance)\"},\"eventName\":\"EVENT_CALC_FIELD\""));
    }

    @Test
    public void memberF7ResultGoesToTheDesigner() {
        // The F7 event opens the member picker for model 7 and dimension 31, and the chosen member
        // 42 goes back with its name.
        String out = s.run("event customcontrolap EVENT_F7 {\"model\":7,\"dimension\":31}\nselect 42\nclick btnok");
        assertTrue(out, out.contains("show: epbs_memberf7"));
        assertTrue(out, out.contains("{\"data\":[{\"memberId\":42,\"memberName\":\"分部\""));
        assertTrue(out, out.contains("\"eventName\":\"EVENT_F7\"}"));
    }

    @Test
    public void deployManageSwitchesToAVersion() {
        // Choosing version 5 in deploy management and going back sends that version's design in a
        // DATA_SWITCH message.
        String out = s.run("item toolbarap deploy_manage\nselect 5\nitem toolbarap back");
        assertTrue(out, out.contains("show: epdm_dm_deploy_manage"));
        assertTrue(out, out.contains("{\"data\":{\"flowEdges\":[],\"flowNodes\":[],\"name\":\"组合模型1\",\"number\":\"IM1\"},\"eventName\":\"DATA_SWITCH\"}"));
    }

    @Test
    public void materialisedDataBlocksDeployUntilCleared() {
        // Deploys, then executes storage type 2, after which a second deploy is refused because
        // the table holds data. Answering no to clear_data keeps it and shows no success; only yes
        // clears it and lets deploy succeed.
        s.run("event customcontrolap EVENT_DEPLOY " + DESIGN + "\nitem toolbarap storage_scheme\nset radiogroupfield 2\nclick btnexcute");
        String out = s.run("event customcontrolap EVENT_DEPLOY " + DESIGN);
        assertTrue(out, out.contains("notify error: 数据表不为空，请先执行清数。"));
        out = s.run("item toolbarap clear_data\nno");
        assertTrue(out, out.contains("confirm: 继续操作将删除所有数据"));
        assertFalse(out, out.contains("清除数据成功"));
        out = s.run("item toolbarap clear_data\nyes\nevent customcontrolap EVENT_DEPLOY " + DESIGN);
        assertTrue(out, out.contains("notify success: 清除数据成功。"));
        assertTrue(out, out.contains("notify success: 执行成功。"));
    }
}
