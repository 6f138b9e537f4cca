/*
 * Runs a scheduled reconciliation task, with one job per check template on the shared EPBS_COMMON
 * pool. batchExecute4Await is given the whole job list. Each job sends a copy of the CheckParam,
 * narrowed to its single template, to the check service. It merges the reply, or an error, into
 * one shared CheckResult. When the calls return, the count, the success count and the serialized
 * result are reported as custom data.
 */
package kd.epm.epdm.formplugin.check.task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.servicehelper.CheckMsServiceHelper;
import kd.epm.epdm.common.check.model.CheckResult;

public class RealTimeJobCheckHandler  extends AbstractTask {


    /**
     * Map key whose value is the serialized CheckParam string.
     */
    public static final String PARAM_CHECKPARAM = "checkparam";

    public static final String PARAM_REQCONTEXT = "requestContext";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        CheckParam checkParam = (CheckParam) ObjectSerialUtil.deSerializedBytes(
                (String) map.get(PARAM_CHECKPARAM));
        AtomicInteger successCount = new AtomicInteger();
        this.feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobCheckHandler_1", "epm-epml-formplugin"),
                null);
        // Templates are the unit of work. Their count is the denominator for progress and the
        // "count" reported at the end.
        List<Pair<Long, String>> tmplist = checkParam.getCheckTmplList();
        int count = tmplist.size();

        CheckResult checkResult = CheckResult.of();
        checkResult.addTip(checkParam.getTip());
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_COMMON).batchExecute4Await(
                tmplist.stream().map(s -> (Runnable) () -> {
                    try {
                        this.feedbackProgress(10, String.format(ResManager.loadKDString("对账方案%s对账中。", "RealTimeJobCheckHandler_6", "epm-epml-formplugin"), s.p2), null);
                        // Each job uses its own copy holding only its template, so concurrent jobs
                        // do not share a mutable parameter.
                        CheckParam param = checkParam.getCopyParam();
                        param.setCheckTmplList(Collections.singletonList(s));
                        String result = CheckMsServiceHelper.invokeCheckService(
                                ObjectSerialUtil.toByteSerialized(param));
                        // An empty reply is recorded as a failure for that template name (p2),
                        // without a reason.
                        if (StringUtils.isEmpty(result)) {
                            checkResult.addError(String.format(ResManager.loadKDString("对账方案%1$s对账失败。", "RealTimeJobCheckHandler_2", "epm-epml-formplugin"), s.p2));
                        } else {
                            CheckResult res = (CheckResult) ObjectSerialUtil.deSerializedBytes(result);
                            checkResult.append(res);
                        }
                        // Incremented after every job that did not throw, including one that got
                        // an empty reply. For example, the third of 4 templates to finish reports
                        // 3 * 100 / 4 = 75.
                        this.feedbackProgress(successCount.incrementAndGet() * 100 / count, String.format(ResManager.loadKDString("对账方案%s对账完成。", "RealTimeJobCheckHandler_3", "epm-epml-formplugin"), s.p2), null);
                    } catch (Throwable e) {
                        // Any throwable becomes an error naming the template and skips the
                        // increment, so successCount excludes that template.
                        checkResult.addError(
                                String.format(ResManager.loadKDString("对账方案%1$s对账失败，失败原因为%2$s。", "RealTimeJobCheckHandler_4", "epm-epml-formplugin")
                                        , s.p2
                                        , ThrowableHelper.toString(e)
                                ));
                    }
                }).collect(Collectors.toList())
        );
        Map<String, Object> customData = new LinkedHashMap<>();
        customData.put("count", count);
        customData.put("successCount", successCount.get());
        customData.put("checkResult", ObjectSerialUtil.toByteSerialized(checkResult));

        this.feedbackCustomdata(customData);
        this.feedbackProgress(100, ResManager.loadKDString("执行任务完成", "RealTimeJobCheckHandler_5", "epm-epml-formplugin"),
                null);
    }
}
