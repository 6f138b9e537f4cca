package kd.epm.epdm.formplugin.datamodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class DataModelF7TreeListF7PluginTest {

    @Test
    public void pickerListsTheEpmModelsOfTheFocusedCatalog() {
        String out = Client.start("seed/datamodel-list.json").run("open epdm_dm_f7tree\nnode treeviewap 102");
        assertTrue(out, out.contains("tree: treeviewap   110 我的模型集"));
        assertFalse(out, out.contains("isc_only") || out.contains("tree: treeviewap   101"));
        assertTrue(out, out.endsWith("list: billlistap 1 rows\nlist: 1001 t_epm_voucher 凭证 ispreset=false tableexists=false name=凭证 type.name=数据表"));
    }

    @Test
    public void pickerKeepsToTheGrantedModels() {
        Client s = Client.start("seed/datamodel-list.json");
        s.run("open epbs_dataperm\nset app epdm\nset entitynumber epdm_dm\nset memberid 2003\nop save\nclose");
        String out = s.run("open epdm_dm_f7tree\nnode treeviewap 110");
        assertTrue(out, out.endsWith("list: billlistap 1 rows\nlist: 2003 v_sales 销售视图 ispreset=false tableexists=false name=销售视图 type.name=数据视图"));
    }
}
