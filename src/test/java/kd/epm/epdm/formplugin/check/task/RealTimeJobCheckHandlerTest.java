package kd.epm.epdm.formplugin.check.task;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Client;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.common.check.model.CheckResult;

public class RealTimeJobCheckHandlerTest {

    @Test
    public void eachTemplateIsCheckedOnThePool() {
        Client.start("seed/check-balance.json");
        CheckParam param = new CheckParam();
        param.setCheckScenario(Pair.onePair(1L, "S01"));
        param.setPeriod(Pair.onePair(102L, "2026-02"));
        param.setCheckTmplList(Arrays.asList(Pair.onePair(201L, "T01"), Pair.onePair(203L, "C01")));
        param.setMyOrgList(Arrays.asList(Pair.onePair(22L, "A01"), Pair.onePair(23L, "B01")));
        Map<String, Object> map = new HashMap<>();
        map.put(RealTimeJobCheckHandler.PARAM_CHECKPARAM, ObjectSerialUtil.toByteSerialized(param));
        RealTimeJobCheckHandler task = new RealTimeJobCheckHandler();
        task.execute(RequestContext.get(), map);
        assertTrue(task.getCustomData().toString(), Integer.valueOf(2).equals(task.getCustomData().get("successCount")));
        CheckResult result = (CheckResult) ObjectSerialUtil.deSerializedBytes((String) task.getCustomData().get("checkResult"));
        assertTrue(result.getMessageText(), result.getMessageText().equals("对账方案T01存在差异：A01|B01。"));
    }
}
