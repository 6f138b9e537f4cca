/*
 * Exercises the transfer-rule dialog for a customer-to-CUST_NAME field mapping. Choosing a rule
 * type and its data builds a script preview, confirming returns the rule config as JSON, and a
 * saved configJson loads its preview back. The field pickers first check that the rule type and
 * its data are set.
 */
package kd.epm.epdm.formplugin.etl;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class EtlTransferRuleConfigPluginTest {

    /**
     * Opened for source field customer and target CUST_NAME with an empty middle-table field; the
     * target shows up lower-cased as tar.cust_name in previews.
     */
    private static final String OPEN =
            "open epdm_etl_transfer_rule {\"src_field\":\"customer\",\"tar_field\":\"CUST_NAME\",\"mid_table_field\":\"\"}\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/etl-dialogs.json");
    }

    @Test
    public void lookupScriptIsPreviewedAndReturned() {
        // A basedata rule on 301 with ref field number and return field name previews a lookup
        // selecting fname by fnumber, and assigns the default value 未知 to tar.cust_name in the
        // script.
        String out = s.run(OPEN + "set rule_type basedata\nset basedata 301\nclick ref_field\nreturn {\"RefProps\":[\"number\"]}\n"
                + "click return_field\nreturn {\"RefProps\":[\"name\"]}\nset default_value 未知\nop btnok");
        assertTrue(out, out.contains("var sql=\"select fname from t_epm_model@epm where fnumber=?\";"));
        assertTrue(out, out.contains("  tar.cust_name=\"未知\";"));
        assertTrue(out, out.contains("return: \"{\\\"basedata\\\":301,\\\"rule_type\\\":\\\"basedata\\\""));
    }

    @Test
    public void previewFollowsTheRuleTypeAndLoadsBack() {
        // Each rule-type change rebuilds the preview. The datetime rule formats into yyyy-MM-dd,
        // switching to assistantdata shows an empty preview, and assistantdata 311 adds an
        // fgroupid=311 filter to the lookup.
        String out = s.run(OPEN + "set rule_type datetime\nset datetime_tar others\nset datetime_format yyyy-MM-dd\n"
                + "set rule_type assistantdata\nset assistantdata 311\nset ref_field number\nset return_field name");
        assertTrue(out, out.contains("tar.cust_name=Date.format(_date_,'yyyy-MM-dd');"));
        assertTrue(out, out.contains("value: preview_text \n"));
        assertTrue(out, out.contains("where fnumber=? and fgroupid=311\";"));
        // A configJson carrying its own preview_text shows exactly that text as the last output
        // line.
        out = s.run("open epdm_etl_transfer_rule {\"configJson\":\"{\\\"rule_type\\\":\\\"datetime\\\","
                + "\\\"preview_text\\\":\\\"tar.x=T(src.y);\\\"}\"}");
        assertTrue(out, out.endsWith("value: preview_text tar.x=T(src.y);"));
    }

    @Test
    public void fieldPickNeedsTheRuleAndItsData() {
        // Without a rule type the reference-field pick stops with a tip; with assistantdata chosen
        // but no assistant-data type it stops with another.
        assertTrue(s.run(OPEN + "click ref_field").contains("notify tip: 请选择规则类型。"));
        assertTrue(s.run("set rule_type assistantdata\nclick ref_field").contains("notify tip: 请先选择辅助资料类型。"));
    }
}
