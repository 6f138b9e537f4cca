/*
 * Resolves which mapping entry and column names a task uses, depending on whether its mid-table
 * view is on, and opens the field-select form over the mid table's columns. With the view on,
 * target columns live in mid_to_tar under the mid2_ prefix; otherwise in mapping_entries under the
 * plain name. Both form openers first ask midId for the mid table and stop when it is missing,
 * after a tip has been shown.
 */
package kd.epm.epdm.business.etl.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * Mapping entries of an ETL task. In the mid-table ("flat") view the mapping runs source -> mid table
 * (src_to_mid, columns mid_*) and mid table -> target (mid_to_tar, columns mid2_*).
 */
public class EtlMappingHelper {

    private EtlMappingHelper() {
    }

    /** True when the task (form model or stored task) uses the mid-table view. */
    public static boolean isChangeMidView(Object model) {
        return D.x(IDataModelUtils.getObjectValue(model, "ischangeview"));
    }

    public static String getTarMappingEntriesName(Object model) {
        return isChangeMidView(model) ? "mid_to_tar" : "mapping_entries";
    }

    public static String getTarMappingField(Object model, String base) {
        // Example: with the view on, base "x" becomes "mid2_x"; with it off, "x" is returned
        // unchanged.
        return isChangeMidView(model) ? "mid2_" + base : base;
    }

    public static String getMappingEntriesNameByPrefix(String prefix) {
        if ("mid_".equals(prefix)) {
            return "src_to_mid";
        }
        // Any prefix other than "mid_" or "mid2_", including null, maps to mapping_entries.
        return "mid2_".equals(prefix) ? "mid_to_tar" : "mapping_entries";
    }

    public static String getMappingEntriesNameByField(String fieldKey) {
        // fieldKey must not be null; a key with neither prefix belongs to mapping_entries.
        if (fieldKey.startsWith("mid2_")) {
            return "mid_to_tar";
        }
        return fieldKey.startsWith("mid_") ? "src_to_mid" : "mapping_entries";
    }

    /**
     * The mid-table column a source field was mapped to (src_to_mid), or the field itself.
     */
    public static String matchSrcFieldFromMidMapping(IDataModel model, String srcField) {
        // The first row whose source column equals srcField wins; a null srcField never matches
        // and is returned as it came.
        for (DynamicObject row : model.getEntryEntity("src_to_mid")) {
            if (srcField != null && srcField.equals(row.getString("mid_src_column"))) {
                return row.getString("mid_tar_column");
            }
        }
        return srcField;
    }

    /** The mid table of the task; null (with a tip) before the task was deployed. */
    private static Object midId(AbstractFormPlugin form, IDataModel model) {
        // Reads the id of the datamodelmid reference; null means the mid table is not there yet.
        Object midId = IDataModelUtils.getModelValue("datamodelmid", model, "id");
        if (midId == null) {
            form.getView().showTipNotification(ResManager.loadKDString("请先重新部署采集任务。",
                    "EtlTaskFormPlugin_46", "epm-epml-formplugin"));
        }
        return midId;
    }

    /**
     * Picks columns of the mid table (model datamodelmid) for a mapping cell.
     */
    public static void showMidTableFieldSelectForm(AbstractFormPlugin form, IDataModel model, String fieldKey,
            int row, String callback) {
        Object midId = midId(form, model);
        if (midId == null) {
            return;
        }
        Map<String, Object> customData = new HashMap<>(4);
        // The row index and field key travel in customData so the callback can place the picked
        // columns in the right cell; single is false, so the form is not limited to one pick.
        customData.put("$row", row);
        customData.put("#FLAG", fieldKey);
        Map<String, Object> param = new HashMap<>(8);
        param.put("customData", customData);
        param.put("resourceId", midId);
        param.put("single", Boolean.FALSE);
        FormOpener.showForm(form, "epdm_etl_field_select", "", param, callback);
    }

    /**
     * Picks one numeric (or non-numeric) mid-table column for a default measure field.
     */
    public static void showMidTableFieldSelectFormWithTypeFilter(AbstractFormPlugin form, IDataModel model,
            String fieldKey, boolean isNumber) {
        Object midId = midId(form, model);
        if (midId == null) {
            return;
        }
        DynamicObjectCollection mids = model.getEntryEntity("src_to_mid");
        List<String> filterList = new ArrayList<>();
        for (DynamicObject mid : mids) {
            // Passing "0" makes a row with an empty data type count as non-numeric, so its column
            // is offered only when isNumber is false.
            boolean number = EtlDataViewHelper.likeNumber(mid.getString("mid_data_type"), "0");
            if (number == isNumber) {
                filterList.add(mid.getString("mid_tar_column"));
            }
        }
        Map<String, Object> param = new HashMap<>(8);
        param.put("resourceId", midId);
        param.put("filterList", filterList);
        // The field key itself is passed as the callback name, so each default field gets its own
        // close event.
        FormOpener.showForm(form, "epdm_etl_field_select", "", param, fieldKey);
    }
}
