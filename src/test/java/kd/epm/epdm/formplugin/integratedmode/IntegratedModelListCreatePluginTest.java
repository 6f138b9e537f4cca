/*
 * Tests the create, copy and edit dialog epdm_integrated_mode_add, opened directly with
 * parameters. A catalog parameter preselects a catalog, add with a datamodel copies that model,
 * and edit with a datamodel renames it. A modelId with a domainId routes creation to emr_bizmodel.
 * Each test starts its own client from im-model.json and checks shown values, notifications, saved
 * rows and the returned JSON.
 */
package kd.epm.epdm.formplugin.integratedmode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class IntegratedModelListCreatePluginTest {

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/im-model.json");
    }

    @Test
    public void catalogF7OffersEpmCatalogs() {
        // With catalog 11 passed in, the field already shows IMCAT, and the F7 lists catalog 11
        // among its choices.
        String out = s.run("open epdm_integrated_mode_add {\"catalog\":11L}\nf7 templatecatalog");
        assertTrue(out, out.contains("value: templatecatalog IMCAT"));
        assertTrue(out, out.contains("list: 11 IMCAT 组合模型"));
    }

    @Test
    public void newModelIsSavedAndReturned() {
        String out = s.run("open epdm_integrated_mode_add {\"catalog\":11L}\nset number IM3\nset name 新模型\nclick btnok");
        assertTrue(out, out.contains("saved: epdm_dm"));
        // Only the prefix of the new key is checked, so any id starting with the digit 1 passes.
        assertTrue(out, out.contains("return: {\"number\":\"IM3\",\"datamodel\":1"));
        assertTrue(out, out.contains("close: epdm_integrated_mode_add"));
    }

    @Test
    public void newModelWithAStoredNumberIsRefused() {
        // IM1 already belongs to model 100 in the seed, so the save is refused. The rows dump
        // still shows 100 unchanged, and nothing is saved or closed.
        String out = s.run("open epdm_integrated_mode_add {\"catalog\":11L}\nset number IM1\nset name 新模型\nclick btnok\nrows epdm_dm");
        assertTrue(out, out.contains("notify error: 编码IM1已存在。") && out.contains("list: 100 IM1 组合模型1"));
        assertFalse(out, out.contains("saved:") || out.contains("close:"));
    }

    @Test
    public void copyPrefillsAndTakesTheDesign() {
        // add=true copies model 100: the number gets a _copy suffix, the name gets a copy suffix
        // and the catalog is kept. A single btnok saves it as a new row.
        String out = s.run("open epdm_integrated_mode_add {\"add\":true,\"datamodel\":100L}\nclick btnok\nrows epdm_dm");
        assertTrue(out, out.contains("value: number IM1_copy\nvalue: name 组合模型1_复制\nvalue: templatecatalog IMCAT"));
        assertTrue(out, out.contains("IM1_copy 组合模型1_复制"));
    }

    @Test
    public void editRenamesTheModel() {
        // Edit shows number IM1 and renames row 100 in place rather than adding a row.
        String out = s.run("open epdm_integrated_mode_add {\"edit\":true,\"datamodel\":100L}\nset name 改名\nclick btnok\nrows epdm_dm");
        assertTrue(out, out.contains("value: number IM1"));
        assertTrue(out, out.contains("list: 100 IM1 改名"));
    }

    @Test
    public void emrUnionModelIsCreatedInTheOtherApp() {
        // The script is kept in a variable so the same creation can be replayed to hit the
        // duplicate-number check.
        String open = "open epdm_integrated_mode_add {\"catalog\":11L,\"modelId\":\"7\",\"domainId\":\"8\"}\nset number EMR1\nset name 经营模型\nclick btnok\n";
        String out = s.run(open + "rows emr_bizmodel");
        // The bizModelId is cut out of the returned JSON, and emr_bizmodel must list that key with
        // EMR1 and its name.
        assertTrue(out, out.contains("list: " + out.split("\"bizModelId\":\"")[1].split("\"")[0] + " EMR1 经营模型"));
        out = s.run(open);
        assertTrue(out, out.contains("notify error: 编码EMR1已存在。"));
    }

    @Test
    public void badNumberBlankNameAndMissingCatalogAreRefused() {
        // btnok is clicked three times, with one problem fixed before each click. The hyphen in
        // the number gives a tip, then the blank name is refused, then the catalog is reported
        // missing because the dialog was opened with no catalog.
        String out = s.run("open epdm_integrated_mode_add {}\nset number IM-4\nclick btnok\nset number IM4\nclick btnok\nset name N4\nclick btnok");
        assertTrue(out, out.contains("notify tip: 编码只能由字母、数字和下划线组成。"));
        assertTrue(out, out.contains("notify error: 名称不能为空。"));
        assertTrue(out, out.contains("notify error: 请选择模型目录。"));
        assertFalse(out, out.contains("saved:"));
    }
}
