/*
 * Walks one new integrated model through its whole life in a single client seeded from
 * im-walk.json. The script creates the model from the data-model list, then saves and deploys a
 * two-table design. It picks the deployed version, sets a storage plan and executes storage, then
 * reads the stored table over JDBC. Finally it runs the task, lists the model and reopens it.
 * Later steps reuse ids parsed out of earlier output, so the order of the scripts cannot change.
 */
package kd.epm.epdm.formplugin.integratedmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Client;
import kd.bos.host.Store;

public class IntegratedModeWalkTest {

    /**
     * Two DataTable nodes both feed the out node. The balance node keeps account and ending
     * balance; the account node keeps only the name, because its ffaccount is unchecked. The out
     * node renames the balance column to famount, which is why the query below reads ffaccount,
     * famount and ffname.
     */
    private static final String DESIGN = "{\"number\":\"IMW\",\"name\":\"走查模型\",\"flowNodes\":["
            + "{\"id\":\"2000\",\"name\":\"余额表\",\"number\":\"t_epdm_balance\",\"modelType\":\"DataTable\",\"fromModelId\":\"2000\",\"config\":{\"tableFields\":["
            + "{\"id\":\"2000--ffaccount\",\"number\":\"ffaccount\",\"name\":\"科目\",\"dataType\":\"varchar\",\"fromTable\":\"t_epdm_balance\",\"checked\":true},"
            + "{\"id\":\"2000--ffendingbalance\",\"number\":\"ffendingbalance\",\"name\":\"期末余额\",\"dataType\":\"decimal\",\"fromTable\":\"t_epdm_balance\",\"checked\":true}]}},"
            + "{\"id\":\"2010\",\"name\":\"科目表\",\"number\":\"t_epdm_acct\",\"modelType\":\"DataTable\",\"fromModelId\":\"2010\",\"config\":{\"tableFields\":["
            + "{\"id\":\"2010--ffaccount\",\"number\":\"ffaccount\",\"name\":\"科目\",\"dataType\":\"varchar\",\"fromTable\":\"t_epdm_acct\",\"checked\":false},"
            + "{\"id\":\"2010--ffname\",\"number\":\"ffname\",\"name\":\"科目名称\",\"dataType\":\"varchar\",\"fromTable\":\"t_epdm_acct\",\"checked\":true}]}},"
            + "{\"id\":\"out\",\"name\":\"输出\",\"number\":\"out\",\"fieldRenames\":{\"t_epdm_balance.ffendingbalance\":\"famount\"}}],"
            + "\"flowEdges\":[{\"source\":\"2000\",\"target\":\"out\"},{\"source\":\"2010\",\"target\":\"out\"}]}";

    /**
     * Returns the first whitespace-delimited token after the first occurrence of prefix. For
     * example, output containing "saved: epdm_dm 123\n" with prefix "saved: epdm_dm " gives "123".
     * If the prefix is absent, indexOf gives -1 and the token is read from offset prefix.length()
     * - 1.
     */
    private static String after(String out, String prefix) {
        return out.substring(out.indexOf(prefix) + prefix.length()).split("\\s")[0];
    }

    @Test
    public void newModelIsDesignedDeployedMaterialisedAndReopened() throws Exception {
        Client s = Client.start("seed/im-walk.json");
        String out = s.run("list epdm_dm\nnode treeviewap 110\nop select_type\nreturn \"epdm_integrated_mode\"\nf7 templatecatalog\npick 110"
                + "\nset number IMW\nset name 走查模型\nclick btnok");
        // Key of the newly saved model. It is reused below to check the designer parameters, the
        // list line and the reopened designer.
        String id = after(out, "saved: epdm_dm ");
        assertTrue(out, out.contains("show: epdm_integrated_mode {\"number\":\"IMW\",\"datamodel\":" + id));
        JSONObject save = new JSONObject();
        save.put("data", DESIGN);
        // EVENT_SAVE takes the design wrapped under a data key, while EVENT_DEPLOY takes the raw
        // design JSON.
        out = s.run("event customcontrolap EVENT_SAVE " + save.toJSONString() + "\nevent customcontrolap EVENT_DEPLOY " + DESIGN);
        // Key of the deploy record, selected later on the deploy_manage page.
        String version = after(out, "saved: epdm_dm_deploy_manage ");
        // The storage_scheme dialog is opened twice. The first time, cron_text sets a plan and the
        // two btnok clicks close the plan dialog and then the scheme. The second time, it picks
        // option 2 and executes, which must emit DATA_SWITCH and an enable success.
        out = s.run("item toolbarap deploy_manage\nselect " + version + "\nitem toolbarap back"
                + "\nitem toolbarap storage_scheme\nclick cron_text\nset plan 0 0 1 * * ?\nclick btnok\nclick btnok"
                + "\nitem toolbarap storage_scheme\nset radiogroupfield 2\nclick btnexcute");
        assertTrue(out, out.contains("\"eventName\":\"DATA_SWITCH\"") && out.contains("notify success: 启用成功。"));
        // Reads the stored table straight through the Store connection. The first row ordered by
        // account must combine account 1001, an amount truncated to 100 by intValue, and the
        // account name taken from the second table.
        try (Statement st = Store.connection().createStatement();
             ResultSet rs = st.executeQuery("select ffaccount, famount, ffname from t_epdm_im_imw order by ffaccount")) {
            assertTrue(rs.next());
            assertEquals("1001 100 现金", rs.getString(1) + " " + rs.getBigDecimal(2).intValue() + " " + rs.getString(3));
        }
        // One script runs the task from the task list, opens and closes query analysis, closes the
        // list, follows the row-2 number link and fires DATA_INIT in the designer.
        out = s.run("open epdm_undm_task_list\nnode templatecatalogtree 110\ncell entryentity number 0\nitem toolbarap run_directly\nclick btnok1"
                + "\nopen epdm_query_analysis\nclose\nitem toolbarap close\nlink number 2\nevent customcontrolap DATA_INIT {}");
        assertTrue(out, out.contains("show: epdm_im_var_ps_run") && out.contains("notify success: 执行成功。"));
        // This licence error must show up somewhere in the output of the script above.
        assertTrue(out, out.contains("error: 当前用户没有该应用的许可，请联系管理员。"));
        assertTrue(out, out.contains("list: " + id + " IMW 走查模型"));
        assertTrue(out, out.contains("show: epdm_integrated_mode {\"datamodel\":" + id + "}"));
        // The reloaded design must keep the out node, with its fieldRenames, right after the
        // account-table node.
        assertTrue(out, out.contains("\"name\":\"科目表\",\"number\":\"t_epdm_acct\"},{\"fieldRenames\""));
    }
}
