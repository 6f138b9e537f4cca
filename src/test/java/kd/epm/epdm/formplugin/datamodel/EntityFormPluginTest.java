/*
 * Covers the entity editor: binding the field tree, digest format on import, the save rules,
 * row-type checks while editing the tree, moving and deleting subtrees, and syncing the tree from
 * platform metadata. New entities start in catalog 110 with number ent_new through the shared
 * prefix, on a client started before each test.
 */
package kd.epm.epdm.formplugin.datamodel;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Client;

public class EntityFormPluginTest {

    private static final String NEW = "open epdm_dm_entity {\"catalog\": 110}\nset number ent_new\n";

    private Client s;

    @Before
    public void setUp() {
        s = Client.start("seed/datamodel-list.json");
    }

    @Test
    public void bindFillsTheFieldTree() {
        String out = s.run("open epdm_dm_entity {\"id\": 2002}\nmodel");
        assertTrue(out, out.contains("value: treeentryentity[0].field number") && out.contains("value: treeentryentity[0].label 编码"));
    }

    @Test
    public void importedDigestFormatWins() {
        // On import update, the digest from importMeta_details replaces the stored one.
        String out = s.run("open epdm_dm_entity {\"id\": 2002, \"IsByImport_update\": true, \"importMeta_details\": {\"digest_format\": \"#{imp}\"}}");
        assertTrue(out, out.contains("value: digest_format #{imp}"));
    }

    @Test
    public void saveKeepsTheFieldsAndFillsTheDigest() {
        // Saving with no digest fills it from the single field as #{fname}; reopening the saved id
        // shows both the digest and the field.
        String out = s.run(NEW + "addrow treeentryentity\nsetrow treeentryentity 0 field fname\nop save\nopen epdm_dm_entity {\"id\": 100000000001}\nmodel");
        assertTrue(out, out.contains("value: digest_format #{fname}"));
        assertTrue(out, out.contains("value: treeentryentity[0].field fname"));
    }

    @Test
    public void saveChecksDigestRefsAndDuplicates() {
        // Three saves fail in turn: first on the digest, then because the digest refers to a REF
        // field, then on the duplicate field x at one level, reported with its 1-based row 2.
        String out = s.run(NEW + "addrow treeentryentity\nsetrow treeentryentity 0 field x\nop save\nset digest_format #{x}\n"
                + "setrow treeentryentity 0 data_type REF\nop save\nsetrow treeentryentity 0 data_type STRING\n"
                + "addrow treeentryentity\nsetrow treeentryentity 1 field x\nop save");
        assertTrue(out, out.contains("notify error: 保存失败，原因为：摘要字段不允许为空。"));
        assertTrue(out, out.contains("message: 以下节点数据类型为：单据引用(F7)或多类别基础资料"));
        assertTrue(out, out.contains("notify tip: 保存失败，详细配置分录同层级下存在相同字段名的节点：[x]，行号：[[2]]，请重新配置。"));
        // None of the three attempts writes anything.
        assertTrue(out, !out.contains("saved:"));
    }

    @Test
    public void fieldTreeEditingChecksTheRowType() {
        // Inserting a child under a STRING row and opening enum values on a non-enum row are
        // refused; once the row is ENUM, the enum editor opens with empty old values and the map
        // it returns is stored.
        String out = s.run(NEW + "addrow treeentryentity\nsetrow treeentryentity 0 data_type STRING\nop insertentry\n"
                + "cell treeentryentity enum_values 0\nsetrow treeentryentity 0 data_type ENUM\ncell treeentryentity enum_values 0\n"
                + "return {\"new_values\": {\"A\": \"甲\"}}\nmodel");
        // The refusal must appear exactly once and be followed by more text, since String.split
        // drops trailing empty parts.
        assertTrue(out, out.split("不能添加子节点。").length == 2);
        assertTrue(out, out.contains("notify tip: 当前配置行非枚举类型，不允许编辑枚举详情。"));
        assertTrue(out, out.contains("show: iscx_dm_enum_editor {\"dm_readOnly\":false,\"row_index\":0,\"old_values\":\"\"}"));
        assertTrue(out, out.contains("\"A\":\"甲\""));
    }

    @Test
    public void fieldTreeInsertsChildrenMovesAndDeletesSubtrees() {
        // Builds cust (REF) with child fid and sibling fname, then tries to turn cust into STRING,
        // which is refused because it has children, and moves fname above cust.
        String out = s.run(NEW + "op newentry\nsetrow treeentryentity 0 field cust\nsetrow treeentryentity 0 data_type REF\n"
                + "op insertentry\nsetrow treeentryentity 1 field fid\nop newentry\nsetrow treeentryentity 2 field fname\n"
                + "setrow treeentryentity 0 data_type STRING\ncell treeentryentity field 2\nop moveentryup\nmodel");
        assertTrue(out, out.contains("notify tip: 当前节点原数据类型为【单据引用(F7)】或【多类别基础资料】，且已存在下级节点"));
        assertTrue(out, out.contains("[0].field fname") && out.contains("[1].field cust") && out.contains("[1].data_type REF"));
        // The child fid moves along with cust and keeps pid 100000000001.
        assertTrue(out, out.contains("[2].field fid") && out.contains("[2].pid 100000000001"));
        // Deleting cust at row 1 also removes its child, leaving only fname.
        out = s.run("cell treeentryentity field 1\nop deleteentry\nmodel");
        assertTrue(out, out.contains("[0].field fname") && !out.contains("treeentryentity[1]"));
    }

    @Test
    public void syncMetadataRebuildsTheTreeFromTheEntity() {
        // Sync needs a number and then a catalog; an unknown number is an error, while
        // iscx_catalog fills name and remark from the entity and its table.
        String out = s.run("open epdm_dm_entity\nop sync_metadata\nset number nothing\nop sync_metadata\nset catalog 110\nop sync_metadata\n"
                + "set number iscx_catalog\nop sync_metadata");
        assertTrue(out, out.contains("notify tip: 请先设置编码。") && out.contains("notify tip: 请先设置模型集。"));
        assertTrue(out, out.contains("error: 当前实体不存在，请检查实体编码是否正确。"));
        assertTrue(out, out.contains("value: name 模型集(EPM)\nvalue: remark 数据表：t_iscx_catalog\nnotify success: 同步成功。"));
    }

    @Test
    public void syncedReferenceFieldsCanBeSaved() {
        // Syncing epdm_importcategory brings in reference fields that must pass the save checks
        // without any message.
        String out = s.run(NEW.replace("ent_new", "epdm_importcategory") + "op sync_metadata\nop save");
        assertTrue(out, out.contains("saved: epdm_datamodel") && !out.contains("message: "));
    }
}
