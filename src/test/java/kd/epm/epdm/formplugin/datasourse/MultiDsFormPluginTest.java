/*
 * Drives the multi-dimensional data source form over two seeded link configurations. SELF_EMR uses
 * link 1, with the model and business model picked as base data. REMOTE_EMR uses link 2, with the
 * model typed as a number. The tests cover picker visibility and cascading, dimension sync, and
 * the checks save runs before it stores the record and its cube.
 */
package kd.epm.epdm.formplugin.datasourse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class MultiDsFormPluginTest {

    private static final String SELF_EMR = "open epdm_dsmulti\nset databaselink 1\nset app emr\nset model 10\nset bizmodel 20\n";
    private static final String REMOTE_EMR = "open epdm_dsmulti\nset databaselink 2\nset app emr\nset modelnum M1\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/datamodel-multids.json");
    }

    @Test
    public void editShowsPickersOnSameAccountAndCascades() {
        String out = s.run(SELF_EMR + "f7 model");
        assertTrue(out, out.contains("value: category EPM_MULTIDS"));
        assertTrue(out, out.contains("visible: true model\nvisible: true bizmodel"));
        // Picking model 10 and business model 20 fills their numbers, M1 and BM1.
        assertTrue(out, out.contains("value: modelnum M1") && out.contains("value: bizmodelnum BM1"));
        assertTrue(out, out.contains("\"f7params\""));
        out = s.run("close\nset app cm");
        // Changing the app clears both numbers, leaving an empty value before the newline.
        assertTrue(out, out.contains("value: modelnum \n") && out.contains("value: bizmodelnum \n"));
    }

    @Test
    public void syncDimFillsTheDimensions() {
        String out = s.run(SELF_EMR + "op sync_dim");
        assertTrue(out, out.contains("value: dimnumber[0] Entity") && out.contains("value: mddimtype[1] ACCOUNT"));
        assertTrue(out, out.contains("notify success: 同步成功。"));
    }

    @Test
    public void syncDimChecksInOrderAndReportsTheApp() {
        // Each sync_dim follows a fix of only the previous complaint, so every check along the way
        // is reached. With the bgmd app, a data set is asked for instead of a business model.
        String out = s.run("open epdm_dsmulti\nop sync_dim\nset databaselink 2\nop sync_dim\nset app emr\nop sync_dim\n"
                + "set modelnum M1\nop sync_dim\nset bizmodelnum BMX\nop sync_dim\nset app bgmd\nset modelnum M1\nop sync_dim");
        for (String tip : new String[]{"请先选择连接配置。", "请先选择应用。", "请先填写体系信息。", "请先填写多维模型信息。",
                "多维模型BMX不存在。", "请先填写数据集信息。"}) {
            assertTrue(out, out.contains("notify tip: " + tip));
        }
        // On the remote link, the number fields are shown instead of pickers.
        assertTrue(out, out.contains("visible: true modelnum\nvisible: true bizmodelnum"));
    }

    @Test
    public void saveSetsTheCube() {
        String out = s.run(REMOTE_EMR + "set bizmodelnum BM1\nset number R1\nop save\nrows epdm_dsmulti");
        // The stored cube is that of business model BM1, CUBE_BM1.
        assertTrue(out, out.contains("value: cube CUBE_BM1"));
        assertTrue(out, out.contains("list: 100000000000 R1"));
    }

    @Test
    public void saveTakesTheCubeOfEachAppsModel() {
        String out = s.run("open epdm_dsmulti\nset databaselink 1\nset app cm\nset model 10\nset number R_CM\nop save\nclose\n"
                + "open epdm_dsmulti\nset databaselink 2\nset app bgmd\nset modelnum M1\nset bizmodelnum DS1\nset number R_EB\nop save");
        // For cm the cube comes from the model (M1), and for bgmd from the data set (DS1).
        // Splitting on the saved marker gives three parts, so exactly two saves happened.
        assertTrue(out, out.contains("value: cube CUBE_M1") && out.contains("value: cube CUBE_DS1"));
        assertTrue(out, out.split("saved: epdm_dsmulti", -1).length == 3);
    }

    @Test
    public void saveRefusesBadOrDuplicateNumbersAndMissingCube() {
        // Tries an invalid number, an existing number, an unknown business model and an empty
        // number; none of them may save.
        String out = s.run(REMOTE_EMR + "set bizmodelnum BM1\nset number a-b\nop save\nset number DS_OLD\nop save\n"
                + "set number R2\nset bizmodelnum BMX\nop save\nset number \"\"\nop save");
        assertTrue(out, out.contains("notify tip: 编码只能由字母、数字和下划线组成。"));
        assertTrue(out, out.contains("notify tip: 已存在相同编码的数据，请重新修改。"));
        // The missing-model tip appears twice, so with an empty number the save still reaches the
        // business model check and is refused there.
        assertTrue(out, out.split("notify tip: 未找到业务模型。", -1).length == 3);
        assertFalse(out, out.contains("saved:") || out.contains("error:"));
    }

    @Test
    public void saveWithoutALinkAsksForIt() {
        String out = s.run("open epdm_dsmulti\nset number MDS_NOLINK\nop save");
        assertTrue(out, out.contains("notify tip: 请先选择连接配置。"));
        assertFalse(out, out.contains("saved:"));
    }
}
