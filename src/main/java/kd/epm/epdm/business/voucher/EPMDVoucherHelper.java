/*
 * Maps voucher lines to their voucher's unique key and maps that key back to a filter. It then
 * uses that pair to change the status of whole vouchers and to collect deletable line ids.
 * idToFilterMap turns one line id into the key, and uniqueFilter turns the key into a filter over
 * all lines that share it. changeStatus and getDeleteAbleIds load lines through that filter, so
 * every line of a voucher is handled together.
 */
package kd.epm.epdm.business.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.epdm.EPMDVoucherDescConstant.BillStatus;
import kd.epm.epdm.common.service.EPDMDBService;

/**
 * Vouchers are kept as their lines (epdm_voucherdesc); the lines of one voucher share its unique key: number,
 * organisation and period.
 */
public class EPMDVoucherHelper {
    private static final String ENTITY = "epdm_voucherdesc";

    /** The unique-key fields of a voucher; the first is its number. */
    public static final List<String> filterUniKeyList = Collections.unmodifiableList(Arrays.asList("numberrow", "orgrow", "periodrow"));

    /** The unique key of the voucher of a line (by the line's id); empty when the line is gone. */
    public static Map<String, String> idToFilterMap(String pk) {
        Map<String, String> map = new LinkedHashMap<>();
        // Only the key fields are read, and the first row found supplies all three values; a
        // non-numeric pk makes Long.valueOf throw.
        DynamicObjectCollection rows = EPDMDBService.getVoucher().query(ENTITY, String.join(",", filterUniKeyList),
                new QFilter[]{new QFilter("id", "=", Long.valueOf(pk))});
        if (!rows.isEmpty()) {
            filterUniKeyList.forEach(k -> map.put(k, rows.get(0).getString(k)));
        }
        return map;
    }

    /** The lines of the voucher with this unique key; no line when the key is empty. */
    public static QFilter uniqueFilter(Map<String, String> idMap) {
        if (idMap.isEmpty()) {
            // 1 = 0 matches no line, so a vanished line selects nothing rather than every line.
            return new QFilter("1", "=", 0);
        }
        QFilter filter = new QFilter("1", "=", 1);
        // Each key field becomes an equality condition; a field absent from idMap is compared with
        // null.
        filterUniKeyList.forEach(k -> filter.and(k, "=", idMap.get(k)));
        return filter;
    }

    /**
     * Moves the vouchers from one status to the other. Returns nothing when all moved; otherwise the result
     * headline and one message per voucher that could not move.
     */
    public static List<String> changeStatus(List<Map<String, String>> rows, BillStatus from, BillStatus to, boolean save) {
        List<String> fails = new ArrayList<>();
        List<DynamicObject> changed = new ArrayList<>();
        for (Map<String, String> key : rows) {
            DynamicObject[] lines = BusinessDataServiceHelper.load(ENTITY, null, new QFilter[]{uniqueFilter(key)});
            // A voucher fails as a whole when it has no lines or any line is not at the from
            // status, so its lines never end up split across statuses.
            if (lines.length == 0 || Arrays.stream(lines).anyMatch(l -> !from.getCode().equals(l.getString("billstatusrow")))) {
                fails.add(String.format(ResManager.loadKDString("凭证：%1$s状态不是%2$s，不能变更为%3$s。", "EPMDVoucherHelper_0",
                        "epm-epdm-business"), key.get(filterUniKeyList.get(0)), from.getCode(), to.getCode()));
                continue;
            }
            for (DynamicObject l : lines) {
                l.set("billstatusrow", to.getCode());
                changed.add(l);
            }
        }
        // All changed lines are saved in one call; with save false nothing is written.
        if (save && !changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        if (!fails.isEmpty()) {
            // The counts are taken before the headline is inserted: 5 vouchers with 2 failures
            // give 3 succeeded and 2 failed.
            fails.add(0, String.format(ResManager.loadKDString("成功%1$s张，失败%2$s张。", "EPMDVoucherHelper_1",
                    "epm-epdm-business"), rows.size() - fails.size(), fails.size()));
        }
        return fails;
    }

    /**
     * The ids of the lines of the vouchers (given by the id of one of their lines) that the check lets go.
     */
    public static Set<Long> getDeleteAbleIds(Set<Object> pks, Predicate<DynamicObject> check) {
        Set<Long> ids = new HashSet<>();
        // Keys compare by content, so several selected lines of one voucher are handled once.
        Set<Map<String, String>> keys = new HashSet<>();
        for (Object pk : pks) {
            Map<String, String> key = idToFilterMap(pk.toString());
            if (key.isEmpty() || !keys.add(key)) {
                continue;
            }
            DynamicObjectCollection lines = EPDMDBService.getVoucher().query(ENTITY,
                    "id,numberrow,sourcestyperow,billstatusrow", new QFilter[]{uniqueFilter(key)});
            // Only the voucher's first line is tested, and a pass admits the ids of all its lines.
            if (!lines.isEmpty() && check.test(lines.get(0))) {
                lines.forEach(l -> ids.add(l.getLong("id")));
            }
        }
        return ids;
    }
}
