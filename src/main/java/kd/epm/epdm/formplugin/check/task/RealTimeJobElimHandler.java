/*
 * Background task that rebuilds elimination records from a scene's check balances. It takes each
 * chosen plan and each check template that is both assigned to that plan and chosen in the
 * parameter. For each pair it reads the period's balances between selected orgs, groups them by
 * fgroupkey and passes each group to replaceGroup. replaceGroup deletes the group's earlier
 * records when none has been pushed, then saves a summary head plus one detail per balance row
 * linked through mainrecord. The number of groups written and the serialized CheckResult are fed
 * back to the caller.
 */
package kd.epm.epdm.formplugin.check.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.check.model.elim.CheckElimParam;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.business.check.servicehelper.CheckElimServiceHelper;
import kd.epm.epdm.common.check.enums.CheckElimPushStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.ElimReportTypeEnum;
import kd.epm.epdm.common.check.model.CheckResult;

/**
 * Generates the elimination records: for each elimination plan and each check template assigned to
 * it, every counterparty group of balances between orgs of the selection gets a summary record and
 * one entry per balance row that reverses its ending balance. Unpushed records of the same plan,
 * template, period and group are replaced.
 */
public class RealTimeJobElimHandler extends AbstractTask {
    public static final String PARAM = "elimparam";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        CheckElimParam param = (CheckElimParam) ObjectSerialUtil.deSerializedBytes((String) map.get(PARAM));
        feedbackProgress(0, ResManager.loadKDString("开始执行任务", "RealTimeJobElimHandler_0", "epm-epml-formplugin"), null);
        CheckResult result = CheckResult.of();
        result.addTip(param.getTip());
        String balanceForm = CheckDBServiceHelper.getFormNum(param.getSceneId(), CheckMainModelTypeEnum.BALANCE);
        String elimForm = CheckDBServiceHelper.getFormNum(param.getSceneId(), CheckMainModelTypeEnum.ELIMINATE);
        // The map values, not the keys, are the filter values. They are used for both entity and
        // counterparty, so only balances with both sides selected qualify.
        Collection<String> orgs = param.getOrgSimple().values();
        Collection<String> mergeOrgs = param.getMergeOrgs().values();
        // p2 of the period pair is the value compared with fperiod.
        String period = param.getPeriod().p2;
        int created = 0;
        for (DynamicObject plan : QueryServiceHelper.query("epml_elinplan", "id,number", new QFilter("id", "in", param.getElimIds()).toArray())) {
            // Copied into a new set because retainAll modifies it; a plan without assignments
            // gives an empty set and is skipped.
            Set<Long> tmpls = new HashSet<>(CheckElimServiceHelper.getElimAssign(param.getSceneId()).getOrDefault(plan.getLong("id"), Collections.emptySet()));
            // Only the templates chosen in the parameter remain.
            tmpls.retainAll(param.getCheckTmplIds());
            for (Long tmpl : tmpls) {
                QFilter filter = new QFilter("checktmpl", "=", tmpl).and("fperiod", "=", period)
                        .and("fentity", "in", orgs).and("flcp", "in", orgs);
                Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
                // The LinkedHashMap keeps groups in the BALANCE_ORDER position of their first row.
                // Every group holds at least one row, which replaceGroup relies on for
                // rows.get(0).
                QueryServiceHelper.query(balanceForm, "fgroupkey,fentity,flcp,faccount,fcurrency,fbasecurrency,fendingbalance,fendingbalance_s", filter.toArray(), CheckDBServiceHelper.BALANCE_ORDER)
                        .forEach(r -> groups.computeIfAbsent(r.getString("fgroupkey"), k -> new ArrayList<>()).add(r));
                for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
                    // replaceGroup returns 1 for a group written and 0 for a skipped one, so
                    // created counts the groups written.
                    created += replaceGroup(elimForm, param, plan, tmpl, group.getKey(), group.getValue(), mergeOrgs);
                }
            }
        }
        // This covers both no matching balances and every group skipped because of pushed records.
        if (created == 0) {
            result.addTip(ResManager.loadKDString("没有可抵销的余额。", "RealTimeJobElimHandler_1", "epm-epml-formplugin"));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("count", created);
        data.put("checkResult", ObjectSerialUtil.toByteSerialized(result));
        feedbackCustomdata(data);
        feedbackProgress(100, ResManager.loadKDString("执行任务完成", "RealTimeJobElimHandler_2", "epm-epml-formplugin"), null);
    }

    /**
     * Writes one summary record and its details for a group, after removing earlier records with
     * the same plan, template, period and group key.
     */
    private int replaceGroup(String form, CheckElimParam param, DynamicObject plan, Long tmpl, String groupKey,
                             List<DynamicObject> rows, Collection<String> mergeOrgs) {
        QFilter old = new QFilter("elimtmpl", "=", plan.getLong("id")).and("checktmpl", "=", tmpl)
                .and("fperiod", "=", param.getPeriod().p2).and("fgroupkey", "=", groupKey);
        List<DynamicObject> olds = QueryServiceHelper.query(form, "id,pushstatus", old.toArray());
        // If any earlier record has a status other than unpushed or push error, the whole group is
        // left as it is and 0 is returned.
        if (olds.stream().anyMatch(r -> !CheckElimPushStatusEnum.UNPUSH.getStatus().equals(r.getString("pushstatus"))
                && !CheckElimPushStatusEnum.PUSHERROR.getStatus().equals(r.getString("pushstatus")))) {
            return 0;
        }
        Set<Object> oldIds = olds.stream().map(r -> r.get("id")).collect(Collectors.toSet());
        if (!oldIds.isEmpty()) {
            // Detail rows of the old heads are found through mainrecord and deleted in the same
            // call.
            oldIds.addAll(QueryServiceHelper.query(form, "id", new QFilter("mainrecord", "in", oldIds).toArray())
                    .stream().map(r -> r.get("id")).collect(Collectors.toList()));
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(form), oldIds.toArray());
        }
        String first = rows.get(0).getString("fentity");
        // With exactly one merge org, every record belongs to it; otherwise the entity of the
        // group's first row is used. E.g. merge orgs {A} give A, while {A, B} give the first row's
        // entity.
        String belongOrg = mergeOrgs.size() == 1 ? mergeOrgs.iterator().next() : first;
        // The head copies the dimension fields of the group's first row.
        DynamicObject head = newRecord(form, param, plan, tmpl, groupKey, belongOrg, rows.get(0));
        // E.g. plan EP01, period P1 and group key K give head number EP01-P1-K.
        head.set("number", plan.getString("number") + "-" + param.getPeriod().p2 + "-" + groupKey);
        head.set("reporttype", ElimReportTypeEnum.SUMMARY.getType());
        // The head is saved first so head.getPkValue can fill the details' mainrecord; it is saved
        // again at the end with its totals.
        SaveServiceHelper.save(new DynamicObject[]{head});
        List<DynamicObject> entries = new ArrayList<>();
        BigDecimal debit = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            DynamicObject entry = newRecord(form, param, plan, tmpl, groupKey, belongOrg, row);
            // Details are numbered after the head starting from 1, e.g. EP01-P1-K-1, EP01-P1-K-2.
            entry.set("number", head.getString("number") + "-" + (entries.size() + 1));
            entry.set("reporttype", ElimReportTypeEnum.DETAIL.getType());
            entry.set("mainrecord", head.getPkValue());
            // The amount is fendingbalance plus fendingbalance_s, with null counted as zero.
            BigDecimal amount = nz(row.getBigDecimal("fendingbalance")).add(nz(row.getBigDecimal("fendingbalance_s")));
            // The absolute amount is set on the side that reverses the balance. E.g. 100 gives
            // credit 100, -40 gives debit 40, and 0 gives debit 0.
            entry.set(amount.signum() > 0 ? "credit" : "debit", amount.abs());
            // Each detail sets only one side, so nz makes the unset side count as zero in the
            // totals.
            debit = debit.add(nz(entry.getBigDecimal("debit")));
            credit = credit.add(nz(entry.getBigDecimal("credit")));
            entries.add(entry);
        }
        // E.g. rows of 100 and -40 give the head credit 100 and debit 40.
        head.set("debit", debit);
        head.set("credit", credit);
        // The head is saved again in the same batch as the details so it carries the totals.
        entries.add(head);
        SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
        return 1;
    }

    /**
     * Fills the fields shared by heads and details. Every new record starts unpushed, so a later
     * run can replace it.
     */
    private DynamicObject newRecord(String form, CheckElimParam param, DynamicObject plan, Long tmpl, String groupKey, String belongOrg, DynamicObject src) {
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject(form);
        r.set("belongorg", belongOrg);
        r.set("orgstructplan", param.getOrgStructPlanId());
        r.set("elimtmpl", plan.getLong("id"));
        r.set("checktmpl", tmpl);
        r.set("pushstatus", CheckElimPushStatusEnum.UNPUSH.getStatus());
        r.set("fgroupkey", groupKey);
        r.set("fperiod", param.getPeriod().p2);
        // Dimension fields are copied from the source balance row as strings.
        for (String f : new String[]{"fentity", "flcp", "faccount", "fcurrency", "fbasecurrency"}) {
            r.set(f, src.getString(f));
        }
        r.set("creator", RequestContext.get().getCurrUserId());
        r.set("createtime", new Date());
        return r;
    }

    /**
     * Treats a null amount as zero.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
