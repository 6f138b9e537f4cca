/*
 * Applies the row and field permissions of a data model to the list and export services. Both
 * setters put the current user's row filter and the model's hidden fields on the service, and the
 * preset overloads only supply the model id. permFilter reads the rule rows, noPermFields reads
 * the hidden-field rows, and noPermFieldsTip warns the user after a service is configured.
 */
package kd.epm.epdm.business.dataperm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.common.service.ExportBillListService;
import kd.epm.epdm.common.service.QueryBillListService;

/**
 * Data permissions of data-model lists. Row rules (epdm_dm_dataperm: datamodel, user, field, value): once a data
 * model has rules, a user sees only the rows whose field holds one of the values granted to him. Hidden fields
 * (epdm_dm_fieldperm: datamodel, field) are left empty.
 */
public class BillListServicePermHelper {

    public static void setPermQfilter(QueryBillListService service, DataModelPresetEnum preset) {
        setPermQfilter(service, preset.getId());
    }

    public static void setPermQfilter(QueryBillListService service, Long dataModelId) {
        // A null filter from permFilter means the model has no rules.
        service.setPermFilter(permFilter(dataModelId));
        service.setNoPermFields(noPermFields(dataModelId));
    }

    public static void setPermQfilterExportConfirm(ExportBillListService service, DataModelPresetEnum preset) {
        setPermQfilterExportConfirm(service, preset.getId(), preset.getEntity());
    }

    public static void setPermQfilterExportConfirm(ExportBillListService service, Long dataModelId, String entityId) {
        // Export applies the same row filter and hidden fields as the list, so an export never
        // shows more than the list.
        service.setPermFilter(permFilter(dataModelId));
        service.setNoPermFields(noPermFields(dataModelId));
    }

    /**
     * Tells the user which fields of the list he may not see.
     */
    public static void noPermFieldsTip(IFormView view, QueryBillListService service) {
        // Nothing is shown when no field is hidden.
        if (!service.getNoPermFields().isEmpty()) {
            view.showTipNotification(String.format(ResManager.loadKDString("无权限查看的字段：%s。",
                    "BillListServicePermHelper_0", "epm-epdm-business"), String.join(",", service.getNoPermFields())));
        }
    }

    /**
     * @return the row filter of the current user; null when the data model has no rules
     */
    public static QFilter permFilter(Long dataModelId) {
        QFilter model = new QFilter("datamodel", "=", dataModelId);
        // The check covers the whole model. Rules for any user switch row permission on for every
        // user of that model.
        if (!QueryServiceHelper.exists("epdm_dm_dataperm", model.toArray())) {
            return null;
        }
        Map<String, List<String>> granted = new LinkedHashMap<>();
        // Only the current user's rules are read.
        for (DynamicObject rule : QueryServiceHelper.query("epdm_dm_dataperm", "field,value",
                new QFilter[]{model, new QFilter("user", "=", RequestContext.get().getCurrUserId())})) {
            // Rules are grouped by field, so rules (org, A), (org, B) and (dept, D) give "org in
            // (A, B)" and "dept in (D)".
            granted.computeIfAbsent(rule.getString("field"), k -> new ArrayList<>()).add(rule.getString("value"));
        }
        // A user without granted rules gets the condition "1 = 0", which leaves no rows. Otherwise
        // "1 = 1" is the base that each field condition is ANDed onto.
        QFilter filter = new QFilter("1", "=", granted.isEmpty() ? 0 : 1);
        // Conditions on different fields are ANDed, so a row must match a granted value in every
        // ruled field.
        granted.forEach((field, values) -> filter.and(field, "in", values));
        return filter;
    }

    public static List<String> noPermFields(Long dataModelId) {
        List<String> fields = new ArrayList<>();
        // Hidden fields are set per model, not per user, so they hold for everyone.
        QueryServiceHelper.query("epdm_dm_fieldperm", "field", new QFilter[]{new QFilter("datamodel", "=", dataModelId)})
                .forEach(r -> fields.add(r.getString("field")));
        return fields;
    }
}
