/*
 * Covers the data-model list page: how rows are shown, opening the right editor per model type,
 * type selection, import from metadata, copy, lineage, history, import, delete, filters, DDL
 * execution, loading presets and refreshing after a child form saves. Most scripts start on
 * catalog 110 through the shared prefix, and each test gets a newly started client from the same
 * seed.
 */
package kd.epm.epdm.formplugin.datamodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class DataModelListPluginTest {

    /**
     * Catalog 110 holds four models, 2001 to 2004, of table, entity, view and combination type.
     */
    private static final String MY = "list epdm_dm\nnode treeviewap 110\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/datamodel-list.json");
    }

    @Test
    public void rowsShowPresetTableAndMainModelName() {
        String out = s.run("list epdm_dm");
        // A preset row shows ispreset=true; a table model with a main model shows that main
        // model's name instead of its own.
        assertTrue(out, out.contains("list: 1001 t_epm_voucher 凭证 ispreset=true tableexists=false name=凭证 type.name=数据表"));
        assertTrue(out, out.contains("list: 2001 t_sales 销售表 ispreset=false tableexists=true name=销售主表"));
        assertTrue(out, out.contains("type.name=组合模型"));
    }

    @Test
    public void numberLinkOpensTheEditorOfTheType() {
        // Links on rows 0, 1 and 3 open the table, entity and combination editors; the table model
        // opens its main model 3001, and the preset voucher in catalog 102 opens its own editor in
        // a new tab.
        String out = s.run(MY + "link number 0\nclose\nlink number 1\nclose\nlink number 3\nclose\nnode treeviewap 102\nlink number 0");
        assertTrue(out, out.contains("show: epdm_datamodel {\"datamodel\":2001,\"source_app\":\"epm\",\"id\":3001,\"isCopy\":false}"));
        assertTrue(out, out.contains("show: epdm_dm_entity {\"datamodel\":0,\"long_number_filter\":\"EPM%\",\"source_app\":\"epm\",\"id\":2002,\"is_copy\":false}"));
        assertTrue(out, out.contains("show: epdm_integrated_mode {\"datamodel\":2004}"));
        assertTrue(out, out.contains("show: epdm_voucher {\"datamodel\":1001,\"source_app\":\"epm\"} MainNewTabPage"));
    }

    @Test
    public void selectTypeOpensTheChosenEditorInTheCatalog() {
        // The form key returned by the type picker is opened, with the catalog passed as a string.
        String out = s.run(MY + "op select_type\nreturn \"epdm_dm_view\"");
        assertTrue(out, out.contains("show: epdm_dm_type_select {\"catalog\":110,\"source_app\":\"epm\",\"group\":\"DataModel\"}"));
        assertTrue(out, out.contains("show: epdm_dm_view {\"long_number_filter\":\"EPM%\",\"catalog\":\"110\",\"source_app\":\"epm\"}"));
    }

    @Test
    public void fromMetadataOpensTheEntityEditorOnTheImport() {
        // The returned metadata opens the entity editor in import mode; saving places it in
        // catalog 110 and keeps name and number as meta_Info.
        String out = s.run(MY + "op frommetadata\nreturn {\"number\":\"bd_customer\",\"name\":\"客户\",\"details\":{\"fields\":[{\"field\":\"number\"}]}}\nop save");
        assertTrue(out, out.contains("show: epdm_dm_entity {\"IsByImport_addNew\":true"));
        assertTrue(out, out.contains("value: catalog MY") && out.contains("notify success: 保存成功。"));
        assertTrue(out, out.contains("\"meta_Info\":{\"name\":\"客户\",\"number\":\"bd_customer\"}"));
    }

    @Test
    public void copyNeedsExactlyOneRow() {
        // Copy is refused with no selection and with two rows; with one row the view editor opens
        // in copy mode on that id.
        String out = s.run(MY + "op copy_model\nselect 2001,2002\nop copy_model\nselect 2003\nop copy_model");
        assertTrue(out, out.contains("error: 请选择一行数据。") && out.contains("error: 只能选择一行数据。"));
        assertTrue(out, out.contains("show: epdm_dm_view {\"datamodel\":0,\"long_number_filter\":\"EPM%\",\"source_app\":\"epm\",\"id\":2003,\"is_copy\":true}"));
    }

    @Test
    public void lineageHistoryAndImportOpenTheirPages() {
        // Lineage uses the selected id with type DataTable; history and import open without taking
        // the selection.
        String out = s.run(MY + "select 2001\nop topology\nop show_history\nop import");
        assertTrue(out, out.contains("show: iscx_topology_view {\"id\":2001,\"type\":\"DataTable\"} MainNewTabPage"));
        assertTrue(out, out.contains("show: isc_res_history {} MainNewTabPage"));
        assertTrue(out, out.contains("show: epdm_dm_import {\"entityName\":\"epdm_dm\"} MainNewTabPage"));
    }

    @Test
    public void deleteAsksThenDeletesTheResources() {
        // The confirm counts the selected rows; after yes each resource is deleted in selection
        // order and the list reloads with the two rows left.
        String out = s.run(MY + "select 2001,2002\nop delete\nyes");
        assertTrue(out, out.contains("confirm: 删除选中的2条记录后将无法恢复，确定要删除该记录吗？"));
        assertTrue(out, out.contains("deleted: iscx_resource 2001\ndeleted: iscx_resource 2002\nnotify success: 删除成功。\nlist: billlistap 2 rows"));
    }

    @Test
    public void deleteRefusesPresetModels() {
        // A selection that includes preset 1001 is refused before any confirm.
        String out = s.run("list epdm_dm\nselect 1001,2001\nop delete");
        assertTrue(out, out.contains("notify tip: 预置数据模型不允许删除。"));
        assertFalse(out, out.contains("confirm:"));
    }

    @Test
    public void filterPanelFindsCombinedModelsByTheShownTypeAndOffersNoReservedModel() {
        // The filter matches on the shown type name; on the ETL task list the data-model filter
        // offers 2001 but not reserved model 2006.
        String out = s.run("list epdm_dm\nfilter type.name = 组合模型");
        assertTrue(out, out.endsWith("list: billlistap 1 rows\nlist: 2004 im_comb 组合一 ispreset=false tableexists=false name=组合一 type.name=组合模型"));
        out = s.run("list epdm_etl_task\nfilter datamodesrc = 2001");
        assertTrue(out, out.contains("list: filter datamodesrc offers 2001 t_sales 销售表") && !out.contains("offers 2006"));
    }

    @Test
    public void executeDdlRefusesCombinationModels() {
        // DDL opens with the selected ids as a JSON array string; a success return closes it and
        // reloads the list, while a combination model is refused.
        String out = s.run(MY + "select 2001\nop excuteddl\nreturn {\"msg\":\"success\"}\nselect 2004\nop excuteddl");
        assertTrue(out, out.contains("show: epdm_dm_excuteddl {\"datamodel\":\"[2001]\",\"source_app\":\"epm\"}"));
        assertTrue(out, out.contains("close: epdm_dm_excuteddl\nlist: billlistap 4 rows"));
        assertTrue(out, out.contains("notify error: 组合模型需要在部署时执行DDL。"));
    }

    @Test
    public void loadEntityImportsPresetsAndCreatesTheirTables() {
        // Loading presets saves model 1003 and creates the table of preset 1002, which then shows
        // tableexists=true under catalog 102.
        String out = s.run("list epdm_dm\nop load_entity\nnode treeviewap 102");
        assertTrue(out, out.contains("saved: epdm_dm 1003") && out.contains("notify success: 执行成功。"));
        assertTrue(out, out.contains("list: 1002 t_epm_balance 余额 ispreset=true tableexists=true"));
    }

    @Test
    public void savedChildRefreshesAndLogs() {
        // A child form returning saveSuccess 1 makes the list notify success and log a refresh.
        String out = s.run(MY + "op excuteddl\nreturn {\"id\":2001,\"saveSuccess\":1}");
        assertTrue(out, out.contains("notify success: 保存成功。"));
        assertTrue(out, out.contains("log: epdm_dm refresh: "));
    }
}
