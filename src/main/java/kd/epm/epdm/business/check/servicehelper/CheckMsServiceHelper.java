/*
 * Builds counterparty balance rows for check templates and then nets them to find differences,
 * passing data through serialized CheckParam and CheckResult objects. invokeBalanceService must
 * run first for a template, org list and period: it fills the scenario's balance form, which
 * invokeCheckService then reads. Both resolve that form from the scenario and the BALANCE model
 * type, and both filter by the same template id, period number and org numbers. METRICS fixes the
 * amount columns and their array order for summing and writing.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.check.model.record.CheckParam;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;
import kd.epm.epdm.common.check.model.CheckResult;

/**
 * The balance and check computations of one template over a group of orgs. Both take and return
 * serialized objects: a CheckParam in, a CheckResult out.
 */
public class CheckMsServiceHelper {
    /**
     * Six amount columns summed per group; an index into this array is also the index into each
     * sums array, and zeros() sizes its arrays from it.
     */
    private static final String[] METRICS = {"fbpbalance", "fcurperiod", "fendingbalance", "fbcbpbalance", "fbccurperiod", "fbcendingbalance"};

    /**
     * Sums the template's accounts of the source balances (epdm_balance; epml_cashflow for cash
     * templates) per org, counterparty and template dimensions, and replaces the scenario's
     * balance rows of these orgs, template and period.
     */
    public static String invokeBalanceService(String serializedParam) {
        CheckParam param = (CheckParam) ObjectSerialUtil.deSerializedBytes(serializedParam);
        CheckResult result = CheckResult.of();
        String formNum = CheckDBServiceHelper.getFormNum(param.getCheckScenario().p1, CheckMainModelTypeEnum.BALANCE);
        String period = param.getPeriod().p2;
        // Orgs are matched by their second pair element, the org number, not by id.
        Set<String> orgs = param.getMyOrgList().stream().map(p -> p.p2).collect(Collectors.toSet());
        for (Pair<Long, String> tmplPair : param.getCheckTmplList()) {
            DynamicObject tmpl = QueryServiceHelper.queryOne("epml_checktmpl", "id,number,checktype,checkdims,accounts",
                    new QFilter("id", "=", tmplPair.p1).toArray());
            boolean cash = CheckTmplTypeEnum.cash.getCode().equals(tmpl.getString("checktype"));
            // A TreeSet keeps the dimensions sorted, so the grouping key, the query column list
            // and the copied fields always come out in the same order.
            Set<String> dims = new TreeSet<>(CheckTmplHelper.getCheckDims(tmpl.getString("checkdims")));
            dims.add(BaseDataFieldEnum.VOUCHER_FIELD_FENTITY.getField());
            dims.add(BaseDataFieldEnum.VOUCHER_FIELD_FLCP.getField());
            dims.add(BaseDataFieldEnum.BALANCE_FIELD_FCURRENCY.getField());
            dims.add(BaseDataFieldEnum.BALANCE_FIELD_FBASECURRENCY.getField());
            // Rows with an empty counterparty are left out, so every balance row belongs to an org
            // and counterparty pair.
            QFilter filter = new QFilter("fperiod", "=", period).and("fentity", "in", orgs).and("flcp", "<>", "");
            List<String> accounts = CheckTmplHelper.getCheckDims(tmpl.getString("accounts"));
            // An empty account list adds no account filter, so every account of these orgs and
            // period is summed.
            if (!accounts.isEmpty()) {
                filter.and("faccount", "in", accounts);
            }
            Map<String, DynamicObject> groups = new LinkedHashMap<>();
            Map<String, BigDecimal[]> sums = new LinkedHashMap<>();
            for (DynamicObject src : QueryServiceHelper.query(cash ? "epml_cashflow" : "epdm_balance",
                    String.join(",", dims) + "," + String.join(",", METRICS), filter.toArray(), "number,id")) {
                // The key joins the row's dimension values in sorted dimension order, so source
                // rows with equal dimensions fall into one group.
                String key = dims.stream().map(src::getString).collect(Collectors.joining("|"));
                // Only the first source row of a group is kept; its dimension values are copied to
                // the new row, while the amounts come from sums.
                groups.putIfAbsent(key, src);
                BigDecimal[] s = sums.computeIfAbsent(key, k -> zeros());
                for (int i = 0; i < METRICS.length; i++) {
                    BigDecimal v = src.getBigDecimal(METRICS[i]);
                    // A null amount counts as zero, so one empty cell does not break the group's
                    // total.
                    s[i] = s[i].add(v == null ? BigDecimal.ZERO : v);
                }
            }
            // Old rows of this template, period and orgs are deleted before the new ones are
            // saved, so rerunning replaces the balances instead of adding to them.
            QFilter old = new QFilter("checktmpl", "=", tmplPair.p1).and("fperiod", "=", period).and("fentity", "in", orgs);
            Object[] oldIds = QueryServiceHelper.query(formNum, "id", old.toArray()).stream().map(r -> r.get("id")).toArray();
            if (oldIds.length > 0) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(formNum), oldIds);
            }
            List<DynamicObject> rows = new ArrayList<>();
            groups.forEach((key, src) -> {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(formNum);
                dims.forEach(d -> row.set(d, src.getString(d)));
                row.set("checktmpl", tmplPair.p1);
                row.set("fperiod", period);
                // Sorting org and counterparty makes the group key the same from both sides: org A
                // with counterparty B and org B with counterparty A both get "A|B", which is what
                // the check nets.
                TreeSet<String> pair = new TreeSet<>();
                pair.add(src.getString("fentity"));
                pair.add(src.getString("flcp"));
                row.set(BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(), String.join("|", pair));
                BigDecimal[] s = sums.get(key);
                for (int i = 0; i < METRICS.length; i++) {
                    // Cash templates write into the columns with the "_s" suffix; the check adds
                    // fendingbalance and fendingbalance_s, so both kinds of row count.
                    row.set(cash ? METRICS[i] + "_s" : METRICS[i], s[i]);
                }
                rows.add(row);
            });
            if (!rows.isEmpty()) {
                SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            }
        }
        // The returned result is the one created at the start, with nothing added to it.
        return ObjectSerialUtil.toByteSerialized(result);
    }

    /**
     * Nets the ending balances of each counterparty group of the template; a group that does not
     * net to zero is a difference.
     */
    public static String invokeCheckService(String serializedParam) {
        CheckParam param = (CheckParam) ObjectSerialUtil.deSerializedBytes(serializedParam);
        CheckResult result = CheckResult.of();
        String formNum = CheckDBServiceHelper.getFormNum(param.getCheckScenario().p1, CheckMainModelTypeEnum.BALANCE);
        Set<String> orgs = param.getMyOrgList().stream().map(p -> p.p2).collect(Collectors.toSet());
        for (Pair<Long, String> tmpl : param.getCheckTmplList()) {
            Map<String, BigDecimal> nets = new LinkedHashMap<>();
            QFilter filter = new QFilter("checktmpl", "=", tmpl.p1).and("fperiod", "=", param.getPeriod().p2).and("fentity", "in", orgs);
            for (DynamicObject row : QueryServiceHelper.query(formNum, "fgroupkey,fendingbalance,fendingbalance_s", filter.toArray())) {
                BigDecimal v = row.getBigDecimal("fendingbalance");
                BigDecimal s = row.getBigDecimal("fendingbalance_s");
                // The two ending balances are added and summed per group key. For example, A to B
                // 100 and B to A -100 give 0 for "A|B", but -90 would leave 10. Only rows of the
                // given orgs are read, so both sides of a pair count only when both orgs are in
                // the list.
                nets.merge(row.getString("fgroupkey"), (v == null ? BigDecimal.ZERO : v).add(s == null ? BigDecimal.ZERO : s), BigDecimal::add);
            }
            // Any group whose net is not exactly zero is a difference, kept in the order the rows
            // were read.
            List<String> diff = nets.entrySet().stream().filter(e -> e.getValue().signum() != 0).map(Map.Entry::getKey).collect(Collectors.toList());
            if (!diff.isEmpty()) {
                // One tip per template, holding the template name and the differing group keys
                // joined by commas.
                result.addTip(String.format(ResManager.loadKDString("对账方案%1$s存在差异：%2$s。", "CheckMsServiceHelper_0", "epm-epdm-business"), tmpl.p2, String.join(",", diff)));
            }
        }
        return ObjectSerialUtil.toByteSerialized(result);
    }

    /**
     * Starts the per-group totals at zero for each metric, so add can be used without null checks.
     */
    private static BigDecimal[] zeros() {
        BigDecimal[] z = new BigDecimal[METRICS.length];
        Arrays.fill(z, BigDecimal.ZERO);
        return z;
    }
}
