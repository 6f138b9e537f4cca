package kd.epm.epdm.formplugin.datamodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class ExportAndImportForListPluginTest {

    @Test
    public void exportWritesTheSelectedModelsButNoPresets() {
        String out = Client.start("seed/datamodel-list.json")
                .run("list epdm_dm\nselect 2001,2003\nop export\nselect 1001\nop export_batch");
        assertTrue(out, out.contains("download: t_sales&v_sales.dts"));
        assertTrue(out, out.contains("notify tip: 不允许导出预置模型。"));
        assertFalse(out, out.contains("download: t_epm_voucher"));
    }
}
