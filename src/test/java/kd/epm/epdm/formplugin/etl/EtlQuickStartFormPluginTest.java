/*
 * Tests the ETL quick-start form. It is opened from the task list with a table source and another
 * target, fills mapping rows from the source and target models, and saves a task. OPEN creates
 * task Q001 and picks source model 101 and target model 102, and refresh loads their fields and
 * maps them by name. Saved data is checked directly through Store: load is used where collections
 * are read, and query for header fields.
 */
package kd.epm.epdm.formplugin.etl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Client;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class EtlQuickStartFormPluginTest {

    /**
     * Number and name are set before quick_start, which carries them into the dialog's open
     * parameters.
     */
    private static final String OPEN = "list epdm_etl_task\nop btnadd\nclick s_table\nclick t_other\nset number Q001\n"
            + "set name 快速任务\nop quick_start\nset datamodesrc 101\nset datamodetar 102\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/etl-lists.json");
    }

    @Test
    public void refreshFillsTheFieldsAndMapsThemByName() {
        String out = s.run(OPEN + "click refresh");
        assertTrue(out, out.contains("show: epdm_etl_quick_start {\"number\":\"Q001\""));
        // Refresh sets the target link to SELF.
        assertTrue(out, out.contains("value: linktar SELF"));
        assertTrue(out, out.contains("value: src_column[2] customer"));
        assertTrue(out, out.contains("notify success: 刷新成功。"));
    }

    @Test
    public void pickedColumnsAreSavedOneResultFieldEach() {
        // Adds mapping row 3, picks source fields 0 and 2 and target field 1 through the
        // field-select dialog, then saves.
        String out = s.run(OPEN + "click refresh\naddrow mapping_entries\ncell mapping_entries src_column 3\n"
                + "click src_column\nselect entryentity 0,2\nop btnok\ncell mapping_entries tar_column 3\n"
                + "click tar_column\nselect entryentity 1\nop btnok\nop save");
        assertTrue(out, out.contains("value: rightselect [order_no, customer]"));
        assertTrue(out, out.contains("notify success: 保存成功。"));
        DynamicObject task = Store.load("epdm_etl_task",
                Store.query("epdm_etl_task", new QFilter("number", "=", "Q001")).get(0).getPkValue());
        DynamicObjectCollection results = task.getDynamicObjectCollection("result_fields");
        // The result fields hold one entry per picked column, and customer, the second pick, is
        // last at index 4.
        assertEquals(5, results.size());
        assertEquals("customer", results.get(4).getString("field_name"));
        assertEquals(3, task.getDynamicObjectCollection("tar_fields").size());
        // A task saved from quick start stays in draft.
        assertEquals("draft", task.getString("status"));
    }

    @Test
    public void transferRuleIsKeptOnTheMappingRow() {
        String out = s.run(OPEN + "click refresh\ncell mapping_entries transfer_rule 2\nclick transfer_rule\n"
                + "set rule_type datetime\nset datetime_tar timestamp\nop btnok");
        // The rule dialog receives the source, target and middle-table field of mapping row 2.
        assertTrue(out, out.contains("show: epdm_etl_transfer_rule {\"tar_field\":\"cust_name\",\"mid_table_field\":\"cust_name\","
                + "\"src_field\":\"customer\"} Modal"));
        assertTrue(out, out.contains("value: transfer_rule[2] 日期转换"));
        out = s.run("op save");
        assertTrue(out, out.contains("notify success: 保存成功。"));
        DynamicObject task = Store.query("epdm_etl_task", new QFilter("number", "=", "Q001")).get(0);
        // The datetime rule is saved as a script tag of the form tar.target=T(src.source);.
        assertEquals("tar.cust_name=T(src.customer);", task.getString("default_script_tag"));
    }

    @Test
    public void changesClearWhatDependsOnThem() {
        // Opens the dialog directly with a multids target, adds a filter on amount marked as a
        // variable with compare is_null, then picks the target app and model.
        String out = s.run("open epdm_etl_quick_start {\"number\":\"Q1\",\"sourcetype\":\"table\",\"tartype\":\"multids\"}\n"
                + "set datamodesrc 101\naddrow filters\nsetrow filters 0 filter_column amount\nsetrow filters 0 isvar true\n"
                + "setrow filters 0 filter_compare is_null\nset apptar emr\nset modeltar 201");
        assertTrue(out, out.contains("visible: true apptar,modeltar,multids"));
        // Choosing the filter column takes its type from the source field, decimal for amount.
        assertTrue(out, out.contains("value: filter_type[0] decimal"));
        // Choosing is_null resets isvar to false.
        assertTrue(out, out.contains("value: filter_compare[0] is_null\nvalue: isvar[0] false"));
        // Picking model 201 fills its number, M01, and clears the business model.
        assertTrue(out, out.contains("value: modeltar M01\nvalue: bizmodeltarid null"));
    }

    @Test
    public void fixedValueOfADimensionIsPickedFromItsMembers() {
        // Uses the dialog seed, which holds the members the fixed-value picker offers.
        String out = Client.start("seed/etl-dialogs.json").run("open epdm_etl_quick_start {\"number\":\"Q1\","
                + "\"sourcetype\":\"table\",\"tartype\":\"multids\"}\nset datamodesrc 101\nset apptar bgmd\nset modeltar 201\n"
                + "set bizmodeltar_basedata 221\nset multids 231\nclick refresh\ncell mapping_entries fixed_value 1\n"
                + "click fixed_value\nselect 241\nclick btnok\nop save");
        assertTrue(out, out.contains("value: tar_column[1] Account"));
        // The member F7 is single-select and receives the app, model, business model and dimension
        // of the row.
        assertTrue(out, out.contains("show: epm_dimmember_f7 {\"mulSelect\":false,\"f8\":false,\"appNumber\":\"bgmd\","
                + "\"modelId\":201,\"bizModelId\":221,\"dimNumber\":\"Account\"} Modal"));
        DynamicObject task = Store.load("epdm_etl_task",
                Store.query("epdm_etl_task", new QFilter("number", "=", "Q1")).get(0).getPkValue());
        // The member number of pick 241, A001, is stored as the row's fixed value.
        assertEquals("A001", task.getDynamicObjectCollection("mapping_entries").get(1).getString("fixed_value"));
    }

    @Test
    public void fieldPickNeedsRefreshedFields() {
        String out = s.run(OPEN + "addrow mapping_entries\ncell mapping_entries src_column 0\nclick src_column");
        // Before refresh there are no fields to pick, so the click only shows a tip.
        assertTrue(out, out.contains("notify tip: 请先刷新字段。"));
    }
}
