/*
 * Answers a dispatched call with the field list of a data model, as one map per field. register()
 * binds the name epm.epdm.MainModelService.fields to fields(). fields() reads the model's
 * main-model record first, and reads table columns only when that record is missing or has no
 * fields. Both paths build their rows through row(), so every row has the same keys in the same
 * order.
 */
package kd.epm.epdm.business.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.util.D;

/**
 * The app's service "MainModelService": the fields of a data model, from its main model's field
 * list, else from the columns of its table.
 */
public final class MainModelService {

    /**
     * Set on the first register() call so that later calls do not bind the name again.
     */
    private static volatile boolean registered;

    private MainModelService() {
    }

    /** Publishes the service (epm.epdm.MainModelService.*). */
    public static void register() {
        if (!registered) {
            registered = true;
            DispatchServiceHelper.register("epm.epdm.MainModelService.fields", args -> fields((Map<?, ?>) args[0]));
        }
    }

    /** {model: data model id} -> rows {field, content, datatype, required, dseq}; message "OK". */
    public static EPDMDataResponse<List<Map<String, Object>>> fields(Map<?, ?> params) {
        long modelId = D.l(params.get("model"));
        DynamicObject dm = BusinessDataServiceHelper.loadSingle("epdm_dm", new QFilter("id", "=", modelId).toArray());
        // An unknown id gives a failure response with no data; every other path reports success,
        // even with no rows.
        if (dm == null) {
            return new EPDMDataResponse<>(false, "model not found", null);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        DynamicObject main = BusinessDataServiceHelper.loadSingle("epdm_datamodel",
                new QFilter("datamodel", "=", modelId).toArray());
        if (main != null && !main.getDynamicObjectCollection("fields").isEmpty()) {
            for (DynamicObject f : main.getDynamicObjectCollection("fields")) {
                // dseq is rows.size() before the add, so fields are numbered 0, 1, 2 in the order
                // they are stored on the main model.
                rows.add(row(f.getString("field"), f.getString("label"), f.getString("data_type"), rows.size()));
            }
        } else {
            // Combo models map their number to a table name; other models use the number itself as
            // the table.
            String table = IntegratedModeUtils.isCombo(modelId) ? IntegratedModeUtils.getTableName(dm.getString("number"))
                    : dm.getString("number");
            // A missing table leaves rows empty, and the response is still OK.
            if (IntegratedModeUtils.tableExists(table)) {
                for (String c : DB.getColumnNames(new DBRoute("epm.dw"), table)) {
                    // Column names are lowercased and used as both field and content, and every
                    // column is typed varchar.
                    rows.add(row(c.toLowerCase(), c.toLowerCase(), "varchar", rows.size()));
                }
            }
        }
        return new EPDMDataResponse<>(true, "OK", rows);
    }

    private static Map<String, Object> row(String field, String content, String type, int seq) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("field", field);
        // A null label falls back to the field name and a null type falls back to varchar.
        row.put("content", content == null ? field : content);
        row.put("datatype", type == null ? "varchar" : type);
        // Only a field named fid, in any case, is required and gets label 1: FID gives required
        // true and label 1, while NAME gives false and 0.
        row.put("required", "fid".equalsIgnoreCase(field));
        row.put("dseq", seq);
        row.put("label", "fid".equalsIgnoreCase(field) ? "1" : "0");
        return row;
    }
}
