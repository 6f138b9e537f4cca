package kd.epm.epdm.formplugin.di.membermap.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.formplugin.di.membermap.IDIMemberMappingPlugin;

public class DiSpecialMemMapSheetHandelTest {

    private final List<String> actions = new ArrayList<>();
    private DiSpecialMemMapSheetHandel handel;

    @Before
    public void setUp() {
        MemAndComVO vo = new MemAndComVO();
        vo.getTargetPro().add(new MemAndComVO.Node("Entity", "组织", "epm_entitymembertree"));
        vo.getTargetPro().add(new MemAndComVO.Node("Account", "科目", "epm_accountmembertree"));
        vo.getSourcePro().add(new MemAndComVO.Node("org", "源组织", "bd_org"));
        IClientViewProxy proxy = new IClientViewProxy() {
            @Override
            public void addAction(String action, Object param) {
                actions.add(action + " " + param);
            }

            @Override
            public Object getViewState(String key) {
                return null;
            }
        };
        handel = new DiSpecialMemMapSheetHandel(new IDIMemberMappingPlugin() {
            @Override
            public MemAndComVO getMemAndComVO() {
                return vo;
            }

            @Override
            public IClientViewProxy getClientViewProxy() {
                return proxy;
            }
        });
        handel.build();
    }

    @Test
    public void buildLaysOutTargetOperatorAndSourceColumns() {
        assertEquals(1, actions.size());
        String calls = actions.get(0);
        assertTrue(calls, calls.contains("args=[0, 0, 目标系统]") && calls.contains("args=[1, 2, 科目成员编码]"));
        assertTrue(calls, calls.contains("args=[1, 4, 计算关系]") && calls.contains("args=[1, 5, 权重]"));
        assertTrue(calls, calls.contains("args=[0, 6, 源系统]") && calls.contains("args=[1, 7, 源组织成员名称]"));
        assertTrue(calls, calls.contains("args=[2, 0, 0, 0, #A2CD5A, 0]"));
        assertEquals(8, handel.realcol);
        assertEquals("[0, 2]", handel.targetSignColIndex.values().toString());
        assertEquals("[6]", handel.srcSignColIndex.values().toString());
    }

    @Test
    public void checkNeedsTargetAndUniqueSourceMembers() {
        row(2, "E1", "S1");
        handel.check(new HashMap<>());
        row(3, null, "S2");
        assertFails("请填写第4行目标成员。");
        row(3, "E2", null);
        assertFails("请填写第4行源成员。");
        row(3, "E2", "S1");
        assertFails("第4行源成员设置重复。");
    }

    private void row(int r, String target, String source) {
        handel.getSheet().getCell(r, 2).setValue(target);
        handel.getSheet().getCell(r, 6).setValue(source);
    }

    private void assertFails(String msg) {
        try {
            handel.check(new HashMap<>());
            fail(msg);
        } catch (KDBizException e) {
            assertEquals(msg, e.getMessage());
        }
    }
}
