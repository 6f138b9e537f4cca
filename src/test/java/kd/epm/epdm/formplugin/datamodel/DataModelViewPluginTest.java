/*
 * Covers the data-view editor: loading view 2003 with its SQL and fields, locking name and number
 * on edit but not on copy, taking SQL from the SQL editor, deriving fields from the select list,
 * and saving a new view. A new client is started before each test.
 */
package kd.epm.epdm.formplugin.datamodel;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class DataModelViewPluginTest {

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/datamodel-list.json");
    }

    @Test
    public void loadFillsTheViewAndLocksItsNumber() {
        // Opening to edit disables name and number; opening as a copy enables them and adds the
        // copy suffix to the name.
        String out = s.run("open epdm_dm_view {\"id\": 2003}\nclose\nopen epdm_dm_view {\"id\": 2003, \"is_copy\": true}");
        assertTrue(out, out.contains("value: sql select fid as id, fnumber from t_iscx_catalog") && out.contains("value: field[0] id"));
        assertTrue(out, out.contains("enable: false name,number"));
        assertTrue(out, out.contains("value: name 销售视图（复制）") && out.contains("enable: true name,number"));
    }

    @Test
    public void sqlEditorResultFillsTheSql() {
        // The SQL editor receives the current SQL as remark; its returned script goes to sql_tag,
        // and its remark goes to sql and to the editor field.
        String out = s.run("open epdm_dm_view {\"id\": 2003}\nclick view_sql_editor\nreturn {\"script\": \"select 1 as a from t\", \"remark\": \"S\"}");
        assertTrue(out, out.contains("show: isc_sql_editor {\"field\":\"view_sql\",\"remark\":\"select fid as id, fnumber from t_iscx_catalog\""));
        assertTrue(out, out.contains("value: sql_tag select 1 as a from t\nvalue: sql S\nvalue: view_sql_editor S"));
    }

    @Test
    public void autofillTakesTheSelectList() {
        // Autofill reads each select item: "t.fid as id" gives field fid with label id, a bare
        // fromdate stays as it is, and "t.b" loses its alias prefix to become b.
        String out = s.run("open epdm_dm_view\nset sql_tag select t.fid as id, fromdate, t.b from t_x t\nop autofill\nmodel");
        assertTrue(out, out.contains("fields[0].field fid") && out.contains("fields[0].label id"));
        assertTrue(out, out.contains("fields[1].field fromdate") && out.contains("fields[2].field b\n"));
    }

    @Test
    public void saveOfANewViewReturnsItsResource() {
        // The view is saved as a resource plus a model, and the new id goes back to the list that
        // opened it.
        String out = s.run("list epdm_dm\nnode treeviewap 110\nop select_type\nreturn \"epdm_dm_view\"\nset number v_new\nset name 新视图\n"
                + "set catalog 110\nset sql_tag select a.fid from t a\nop autofill\nop save\nrows epdm_datamodel");
        assertTrue(out, out.contains("saved: iscx_resource 100000000000\nsaved: epdm_datamodel"));
        assertTrue(out, out.contains("return: {\"saveSuccess\":1,\"id\":100000000000}"));
        assertTrue(out, out.contains("notify success: 保存成功。"));
    }
}
