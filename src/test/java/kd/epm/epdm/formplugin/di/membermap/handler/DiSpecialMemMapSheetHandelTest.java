/*
 * Checks the spreadsheet of a special member map. The built header puts target columns first, then
 * the calculation relation and weight, then source columns, and save validates each data row.
 * CELLS prefixes a spread updateValue event whose JSON cells use zero-based r and c.
 */
package kd.epm.epdm.formplugin.di.membermap.handler;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Client;

public class DiSpecialMemMapSheetHandelTest {

    private static final String CELLS = "event spreadap updateValue ";

    @Test
    public void buildLaysOutTargetOperatorAndSourceColumns() {
        String out = Client.start("seed/qa-membermap.json").run("edit epdm_dimembermap 1");
        assertTrue(out, out.contains("[0,0,\"目标系统\"]") && out.contains("[1,2,\"科目成员编码\"]"));
        assertTrue(out, out.contains("[1,4,\"计算关系\"]") && out.contains("[1,5,\"权重\"]"));
        assertTrue(out, out.contains("[0,6,\"源系统\"]") && out.contains("[1,7,\"源组织成员名称\"]"));
    }

    @Test
    public void saveNeedsTargetAndUniqueSourceMembers() {
        Client s = Client.start("seed/qa-membermap.json");
        s.run("edit epdm_dimembermap 1\n" + CELLS + "[{\"r\":2,\"c\":0,\"v\":\"E1\"},{\"r\":2,\"c\":6,\"v\":\"S1\"}]");
        String out = s.run(CELLS + "[{\"r\":3,\"c\":6,\"v\":\"S2\"}]\nop save");
        // Row index 3 is reported as row 4, so messages count rows from one.
        assertTrue(out, out.contains("notify tip: 请填写第4行目标成员。") && !out.contains("saved:"));
        out = s.run(CELLS + "[{\"r\":3,\"c\":2,\"v\":\"A2\"},{\"r\":3,\"c\":6,\"v\":null}]\nop save");
        assertTrue(out, out.contains("请填写第4行源成员。"));
        out = s.run(CELLS + "[{\"r\":3,\"c\":6,\"v\":\"S1\"}]\nop save");
        // S1 is already the source of row index 2, so reusing it on row index 3 is a duplicate.
        assertTrue(out, out.contains("第4行源成员设置重复。"));
        out = s.run(CELLS + "[{\"r\":3,\"c\":6,\"v\":\"S2\"}]\nop save");
        // With a target and a distinct source, the same row finally saves.
        assertTrue(out, out.contains("saved: epdm_dimembermap 1"));
    }
}
