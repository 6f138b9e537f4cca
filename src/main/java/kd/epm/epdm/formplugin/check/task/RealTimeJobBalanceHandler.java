/*
 * Runs a scheduled balance-generation task for a deserialized CheckParam. Duplicate organisations
 * are removed first. For each check template, BatchProcessHelper.batchConsume divides the
 * organisations into groups using the scene's work_area_size, and each group becomes a task node.
 * The nodes run on the EPML_CHECK_BC pool, and each sends a narrowed copy of the parameter to the
 * balance service. The per-node results gather in a shared list and are merged into one
 * CheckResult. That result is reported as custom data together with the planned count and the
 * success count.
 */
package kd.epm.epdm.formplugin.check.task;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.business.check.model.orgstruct.BalanceOrgOrientGraphTaskNode;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.business.check.servicehelper.CheckCommonServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckMsServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckSceneServiceHelper;
import kd.epm.epdm.common.check.model.CheckResult;
import kd.epm.epdm.common.thread.EpmlThreadPoolDefEnum;

public class RealTimeJobBalanceHandler extends AbstractTask {


    /**
     * Map key whose value is the serialized CheckParam string read at the start of execute.
     */
    public static final String PARAM_CHECKPARAM = "checkparam";


    @Override
    public void execute(RequestContext requestContext
            , Map<String, Object> map)
            throws KDException {
        this.feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobBalanceHandler_1", "epm-epml-formplugin")
                , null);
        CheckParam checkParam = (CheckParam) ObjectSerialUtil.deSerializedBytes(
                (String) map.get(PARAM_CHECKPARAM));
        Set<String> orgNums = new HashSet<>(checkParam.getMyOrgList().size());
        // Keeps only the first organisation for each number in p2. Set.add returns false for a
        // repeat, so removeIf drops it. For example, numbers A, B, A leave A, B.
        checkParam.getMyOrgList().removeIf(orgPair -> !orgNums.add(orgPair.p2));

        // Planned total used for progress: distinct organisations times templates. For example, 3
        // organisations and 2 templates give 6. It does not depend on how many groups batchConsume
        // produces.
        Integer count = checkParam.getMyOrgList().size() * checkParam.getCheckTmplList().size();

        Deque<BalanceOrgOrientGraphTaskNode> toRunTaskNodeDeque = new ArrayDeque<>(count);

        int workareasize = CheckSceneServiceHelper.getSceneBLConfig(checkParam.getCheckScenario().p1).getInteger("work_area_size");
        //任务分组
        for (Pair<Long, String> checkTpml : checkParam.getCheckTmplList()
        ) {
            BatchProcessHelper.batchConsume(checkParam.getMyOrgList(), workareasize,
                    groupMyOrgPair -> toRunTaskNodeDeque.add(new BalanceOrgOrientGraphTaskNode(groupMyOrgPair, checkTpml))
            );
        }
        // CopyOnWriteArrayList because nodes add their results from pool threads at the same time.
        List<CheckResult> orgCheckResultList = new CopyOnWriteArrayList<>();
        //分批执行任务
        int successCount =
                CheckCommonServiceHelper.batchRunOrgOrientGraphTaskNode(
                        EpmlThreadPoolDefEnum.EPML_CHECK_BC,
                        toRunTaskNodeDeque,
                        (taskNode) -> {

                            if (taskNode instanceof BalanceOrgOrientGraphTaskNode) {
                                BalanceOrgOrientGraphTaskNode mergeOrgNode = (BalanceOrgOrientGraphTaskNode) taskNode;
                                CheckResult checkResult = CheckResult.of();
                                String checkResultSerialized;
                                try {
                                    // Each node works on its own copy, narrowed to its
                                    // organisation group and its single template, so nodes never
                                    // change the shared checkParam.
                                    CheckParam checkParam1 = checkParam.getCopyParam();
                                    checkParam1.setMyOrgList(new ArrayList<>(mergeOrgNode.getOrgPairList()));
                                    checkParam1.setCheckTmplList(Collections.singletonList(
                                            mergeOrgNode.getCheckTpml()));
                                    checkResultSerialized = CheckMsServiceHelper.invokeBalanceService(ObjectSerialUtil.toByteSerialized(checkParam1));
                                    // An empty reply leaves the empty CheckResult created above.
                                    if (!StringUtils.isEmpty(checkResultSerialized)) {
                                        checkResult =
                                                (CheckResult) ObjectSerialUtil.deSerializedBytes(checkResultSerialized);
                                    }

                                } catch (Throwable e) {
                                    // Any throwable is recorded as an error naming the template
                                    // (p2) instead of ending the task, so the other nodes still
                                    // run.
                                    checkResult.addError(
                                            String.format(ResManager.loadKDString("对账模板%1$s生成余额失败，失败原因为%2$s。", "RealTimeJobBalanceHandler_3", "epm-epml-formplugin")
                                                    , mergeOrgNode.getCheckTpml().p2
                                                    , ThrowableHelper.toString(e)
                                            ));
                                } finally {
                                    // Added in finally, so exactly one result is kept per node
                                    // whether the call succeeded, returned empty or threw.
                                    orgCheckResultList.add(checkResult);
                                }
                            }
                        },
                        progress -> {
                            // A null progress is reported as count out of count, which gives 100
                            // percent.
                            if (progress == null) {
                                updateProgress(count, count);
                            } else {
                                updateProgress(count, progress);
                            }
                        },
                        (progress) -> isStop()
                );
        CheckResult checkResult = CheckResult.of();
        checkResult.addTip(checkParam.getTip());

        // Node results are merged after the tip, in the order the nodes finished.
        orgCheckResultList.forEach(checkResult::append);

        Map<String, Object> customData = new LinkedHashMap<>(16);
        customData.put("count", count);
        customData.put("successCount", successCount);
        customData.put("checkResult", ObjectSerialUtil.toByteSerialized(checkResult));
        this.feedbackCustomdata(customData);
        this.feedbackProgress(100, ResManager.loadKDString("执行任务完成", "RealTimeJobBalanceHandler_2", "epm-epml-formplugin"),
                null);
    }


    private void updateProgress(Integer count, Integer progress) {


        // Rounds down. For example, progress 3 of count 8 gives floor(37.5) = 37 percent.
        this.feedbackProgress((int) Math.floor(progress * 100.0 / count)
                , ResManager.loadKDString("余额计算中...", "RealTimeJobBalanceHandler_4", "epm-epml-formplugin")
                , null);
    }
}
