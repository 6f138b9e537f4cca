/*
 * Collapses voucher lines into one list row per voucher. rows() first records the query's select
 * fields in oriFieldsMap under the entity id. It then groups the lines by their unique key, keeps
 * the first line and sums debit and credit into it.
 */
package kd.epm.epdm.business.voucher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListDataProvider;
import kd.epm.epdm.common.service.QueryBillListService;

/**
 * One row per voucher: its first line (whose id stands for the voucher) with the debit and credit of all its lines.
 * Records the fields shown (entity -> field) for the export.
 */
public class VoucherQueryBillListService extends QueryBillListService {

    public VoucherQueryBillListService(String entityId, ListDataProvider provider) {
        super(entityId, provider, null, null);
    }

    @Override
    protected List<DynamicObject> rows() {
        String fields = provider == null || provider.getQueryBuilder() == null ? null : provider.getQueryBuilder().getSelectFields();
        // Cleared on every call so the map holds only the latest query's fields.
        oriFieldsMap.clear();
        if (fields != null) {
            for (String f : fields.split(",")) {
                oriFieldsMap.put(entityId, f.trim());
            }
        }
        Map<List<String>, DynamicObject> vouchers = new LinkedHashMap<>();
        for (DynamicObject line : super.rows()) {
            List<String> key = EPMDVoucherHelper.filterUniKeyList.stream().map(line::getString).collect(Collectors.toList());
            // On a repeated key, putIfAbsent returns the stored first line: lines with debit 100
            // and 50 leave 150 on it.
            DynamicObject v = vouchers.putIfAbsent(key, line);
            if (v != null) {
                v.set("debitrow", v.getBigDecimal("debitrow").add(line.getBigDecimal("debitrow")));
                v.set("creditrow", v.getBigDecimal("creditrow").add(line.getBigDecimal("creditrow")));
            }
        }
        // Rows keep the order in which each voucher first appears.
        return new ArrayList<>(vouchers.values());
    }
}
