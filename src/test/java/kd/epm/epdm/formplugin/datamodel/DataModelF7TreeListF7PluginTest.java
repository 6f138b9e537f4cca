/*
 * Checks the data-model picker (epdm_dm_f7tree) against seed/datamodel-list.json: which catalogs
 * its tree shows, which models its list shows for a focused catalog, and how grants saved on the
 * epbs_dataperm_auth page narrow both. The grant tests save a permission row through that page's
 * script, then open the picker in the same Client so the saved grant applies.
 */
package kd.epm.epdm.formplugin.datamodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;
import kd.bos.host.Store;

public class DataModelF7TreeListF7PluginTest {

    @Test
    public void pickerListsTheEpmModelsOfTheFocusedCatalog() {
        // Catalog 110 shows under the tree while catalog 101 and isc_only entries do not, and
        // focusing node 102 lists only model 1001.
        String out = Client.start("seed/datamodel-list.json").run("open epdm_dm_f7tree\nnode treeviewap 102");
        assertTrue(out, out.contains("tree: treeviewap   110 我的模型集"));
        assertFalse(out, out.contains("isc_only") || out.contains("tree: treeviewap   101"));
        assertTrue(out, out.endsWith("list: billlistap 1 rows\nlist: 1001 t_epm_voucher 凭证 ispreset=false tableexists=false name=凭证 type.name=数据表"));
    }

    @Test
    public void dataModelFieldLooksUpThroughTheTreeList() {
        // The quick-start field opens the picker as a modal; picking model 2003 closes it and
        // fills the field with v_sales.
        String out = Client.start("seed/datamodel-list.json").run("open epdm_etl_quick_start\nf7 datamodesrc\nnode treeviewap 110\nselect 2003\nclick btnok");
        assertTrue(out, out.contains("show: epdm_dm_f7tree {} Modal\ntree: treeviewap 100 EPM"));
        assertTrue(out, out.endsWith("close: epdm_dm_f7tree\nvalue: datamodesrc v_sales"));
    }

    @Test
    public void pickerKeepsToTheGrantedModels() {
        Client s = Client.start("seed/datamodel-list.json");
        // Granting only model 2003 makes catalog 110 list that single model.
        s.run("open epbs_dataperm_auth {\"app\":\"epdm\",\"dims\":[{\"dimNumber\":\"dm\",\"entityNumber\":\"epdm_dm\","
                + "\"f7\":\"bos_listf7\"}]}\naddrow entryentity\nclick number_dim0\npick 2003\n"
                + "setrow entryentity 0 write true\nclick btnsave\nclose");
        String out = s.run("open epdm_dm_f7tree\nnode treeviewap 110");
        assertTrue(out, out.endsWith("list: billlistap 1 rows\nlist: 2003 v_sales 销售视图 ispreset=false tableexists=false name=销售视图 type.name=数据视图"));
    }

    @Test
    public void grantedCatalogNarrowsTheTreeAndListsItsModels() {
        Client s = Client.start("seed/datamodel-list.json");
        // The extra seed adds catalog 112 (EPM!MY2) under node 100 and model 2007 in it; after
        // catalog 110 is granted, the tree shows EPM and 110 only, and the list holds four models
        // starting with 2001.
        Store.loadSeed("{\"iscx_catalog\":[{\"id\":112,\"number\":\"MY2\",\"name\":\"我的模型集二\",\"type\":\"Module\","
                + "\"long_number\":\"EPM!MY2\",\"parent\":100}],\"epdm_dm\":[{\"id\":2007,\"number\":\"t_my2\",\"catalog\":112,\"type\":1,\"source_app\":\"epm\"}]}");
        s.run("open epbs_dataperm_auth {\"app\":\"epdm\",\"dims\":[{\"dimNumber\":\"dm\",\"entityNumber\":\"epdm_dm\","
                + "\"base\":\"iscx_catalog\",\"f7\":\"epdm_dm_perm_f7\"}]}\naddrow entryentity\nclick number_dim0\n"
                + "node treeviewap 110\ncell entryentity name 0\nclick btnok\nsetrow entryentity 0 write true\nclick btnsave\nclose");
        String out = s.run("open epdm_dm_f7tree");
        assertTrue(out, out.contains("tree: treeviewap 100 EPM\ntree: treeviewap   110 我的模型集\ntree: treeviewap focus"));
        assertTrue(out, out.contains("list: billlistap 4 rows\nlist: 2001 t_sales"));
    }
}
