/*
 * Turns the values of a quick-start form model into an epdm_etl_task record and saves it.
 * convertAndSave is the entry point: it loads the task by number (existing or new), copies plain
 * fields, resets others to null or false, copies same-named entries and clears the rest. It then
 * rebuilds source-specific entries, prunes target fields, merges transfer-rule preview texts into
 * the default script, applies fixed run defaults and saves. The order matters: result_fields and
 * api_result are cleared before the source-specific steps refill them, and pruning reads the
 * mapping_entries that were just copied. CHECKBOX_FIELDS is shared by both field setters so that
 * checkbox fields end up false, never null.
 */
package kd.epm.epdm.formplugin.etl.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.ETLStatusEnum;

public class EtlTaskQuickStartUtil {

    private static final Log log = LogFactory.getLog(EtlTaskQuickStartUtil.class);
	
    private EtlTaskQuickStartUtil() {}
		
    /** 页面模型中值一致、直接复制的字段 */
    private static final String[] QUICK_FORM_VALUE_FIELDS = {
            "sourcetype", "linksrc", "datamodesrc", "appsrc", "modelsrc",
            "bizmodelsrcid", "otherdc", "tartype", "linktar",
            "datamodetar", "apptar", "modeltar", "bizmodeltarid", "ischangeview"
    };

    /** 置空的字段（复选框字段置为false） */
    private static final String[] NULL_VALUE_FIELDS = {
            "webapi", "query_script", "query_script_tag", "multidssrc", "includecalculated", "excludenull", 
            "excludedefault","multids", "specialmapping", "startodefault", "preclear", "clearrange", 
            "clearrangevalue", "otherdim","datamodelmid", "default_script", "default_script_tag",
            "result_filter_script", "result_filter_script_tag", "batchscpt", "defaultmeasure", "defaultmeatext",
            "isaggr", "groupfield", "max_retry_times", "retry_interval", "failed_notice", "success_notice", 
            "schedule", "show_srcmodel", "dagid"
    };

    /** 复选框字段（未填报时保存false而非null） */
    private static final Set<String> CHECKBOX_FIELDS = new HashSet<>(Arrays.asList(
            "isaggr", "preclear", "includecalculated", "excludenull", "excludedefault", "ischangeview",
            "startodefault"
    ));

    /** 两边entity和column名称相同的分录 */
    private static final String[] SAME_NAME_ENTRY_FIELDS = {
            "mapping_entries", "tar_fields", "api_param", "filters"
    };

    /** 需完全清空的分录 */
    private static final String[] CLEAR_ENTRY_FIELDS = {
            "result_fields", "order_by_fields",
            "api_result", "web_api_depends",
            "depends", "params", "src_to_mid", "mid_to_tar"
    };
	

    public static void convertAndSave(IDataModel model) {
        String number = D.s(model.getValue("number"));
        // An empty number throws before anything is loaded. Because lookup is by number, saving
        // again with the same number updates that record instead of creating a second one.
        if (StringUtils.isEmpty(number)) {
            throw new KDBizException(ResManager.loadKDString("采集任务编码不能为空。", "EtlTaskQuickStartUtil_1", "epm-epml-formplugin"));
        }

        DynamicObject task = loadTaskByNumber(number);

        // 基础字段
        task.set("number", model.getValue("number"));
        task.set("name", model.getValue("name"));
        task.set("remark", model.getValue("remark"));

        // 页面一致、直接复制的字段
        for (String key : QUICK_FORM_VALUE_FIELDS) {
            // ischangeview is both copied here and listed as a checkbox, so an empty value becomes
            // false.
            setValueFromModel(task, model, key);
        }

        // null字段
        for (String key : NULL_VALUE_FIELDS) {
            // Checkbox entries in this list, such as isaggr or preclear, become false. All others
            // become null, including default_script and default_script_tag, which
            // fillTransferRuleScripts may set again later.
            setNullOrDefault(task, key);
        }

        // 两边相同的分录
        for (String entryKey : SAME_NAME_ENTRY_FIELDS) {
            DataQueryUtil.setEntry(model, entryKey, task);
        }

        // 清空不需要的分录
        for (String entryKey : CLEAR_ENTRY_FIELDS) {
            // A null collection is skipped. api_result and result_fields are emptied here and may
            // be refilled by the multi-dataset and table steps below.
            DynamicObjectCollection collection = task.getDynamicObjectCollection(entryKey);
            if (collection != null) {
                collection.clear();
            }
        }

        // 多维数据集源：从模型复制 api_result 并设置 ts_field
        fillMultiDsEntries(model, task);

        // 表源：从映射分录合成 result_fields 并设置 ts_field
        fillTableSrcEntries(model, task);

        // tar_fields中字段在mapping_entries中不存在的删除
        removeTarFieldsNotInMapping(task);

        // 转换规则拼接替换默认值脚本
        fillTransferRuleScripts(model, task);

        // 默认运行和运行参数
        setDefaultValues(task);

        // Everything is written in one save call at the end; if an earlier step throws, nothing is
        // saved.
        SaveServiceHelper.save(new DynamicObject[] {task});
    }

    /**
     * 按编码（number）加载任务单据；
     * 已存在时加载原单据，否则返回新单据
     */
    private static DynamicObject loadTaskByNumber(String number) {
        QFilter filter = new QFilter("number", "=", number);
        // Only the id column is queried. A null result means no task has this number, so a new
        // empty record is returned.
        DynamicObject idObj = QueryServiceHelper.queryOne(
                "epdm_etl_task", "id", new QFilter[]{filter});
        if (idObj == null) {
            return BusinessDataServiceHelper.newDynamicObject("epdm_etl_task");
        }
        Object taskId = idObj.get("id");
        return BusinessDataServiceHelper.loadSingle(taskId, "epdm_etl_task");
    }

    /**
     * 从快捷模式模型读取字段值设置到目标单据。
     * 复选框字段保存时未填报（null）存false而非null。
     */
    private static void setValueFromModel(DynamicObject task, IDataModel model, String key) {
        Object value = model.getValue(key);

        // The emptiness test uses the string form from D.s. A checkbox whose value gives an empty
        // string is saved as false; any other field keeps the raw value, even null.
        if (CHECKBOX_FIELDS.contains(key) && StringUtils.isEmpty(D.s(value))) {
            task.set(key, false);
        } else {
            task.set(key, value);
        }
    }

    /**
     * 置空单据字段。
     * 复选框字段置为false而非null，其他字段置null
     */
    private static void setNullOrDefault(DynamicObject task, String key) {
        if (CHECKBOX_FIELDS.contains(key)) {
            task.set(key, false);
        } else {
            task.set(key, null);
        }
    }

    /**
     * 多维数据集源：从模型复制 api_result 分录，并以首行结果字段作为 ts_field
     */
    private static void fillMultiDsEntries(IDataModel model, DynamicObject task) {
        // The check reads the task, which already holds the copied source fields. If the copied
        // api_result is empty, ts_field is left as the loaded task had it.
        if (!EPDMETLTaskHelper.isMultiDsSrc(task)) {
            return;
        }
        DataQueryUtil.setEntry(model, "api_result", task);
        DynamicObjectCollection apiResult = task.getDynamicObjectCollection("api_result");
        if (!apiResult.isEmpty()) {
            task.set("ts_field", ((DynamicObject) apiResult.get(0)).getString("result_field_name"));
        }
    }

    /**
     * 表源：从映射分录合成 result_fields，并以首个字段作为 ts_field
     */
    private static void fillTableSrcEntries(IDataModel model, DynamicObject task) {
        if (!"table".equals(task.getString("sourcetype"))) {
            return;
        }

        // Data types come from the form's own api_result, keyed by result_field_name. With
        // duplicate names the first row wins, and a name not in the map gives a null data_type.
        Map<String, String> dataTypeMap = model.getEntryEntity("api_result").stream()
                .collect(Collectors.toMap(
                        e -> e.getString("result_field_name"),
                        e -> e.getString("result_data_type"),
                        (k1, k2) -> k1));

        DynamicObjectCollection mappingEntries = task.getDynamicObjectCollection("mapping_entries");
        DynamicObjectCollection resultFields = task.getDynamicObjectCollection("result_fields");

        if (mappingEntries != null && resultFields != null) {
            resultFields.clear();
            for (DynamicObject mapping : mappingEntries) {
                String srcColumn = mapping.getString("src_column");
                if (StringUtils.isNotEmpty(srcColumn)) {
                    // A row may hold several picked columns, comma-joined: one result field each.
                    String[] names = srcColumn.split(",");
                    // Labels are split separately from names. When there are fewer labels, the
                    // name is used as the label; for example, src_column "a,b,c" with src_desc
                    // "A,B" gives labels A, B and c.
                    String[] labels = D.s(mapping.getString("src_desc")).split(",");
                    for (int i = 0; i < names.length; i++) {
                        DynamicObject newRow = resultFields.addNew();
                        newRow.set("field_name", names[i]);
                        newRow.set("field_label", i < labels.length ? labels[i] : names[i]);
                        newRow.set("data_type", dataTypeMap.get(names[i]));
                    }
                }
            }
        }

        if (resultFields != null && !resultFields.isEmpty()) {
            // The first generated result field becomes ts_field. With no result rows, ts_field
            // keeps its earlier value.
            task.set("ts_field", ((DynamicObject) resultFields.get(0)).getString("field_name"));
        }
    }

    private static void removeTarFieldsNotInMapping(DynamicObject task) {
        DynamicObjectCollection mappingEntries = task.getDynamicObjectCollection("mapping_entries");
        DynamicObjectCollection tarFields = task.getDynamicObjectCollection("tar_fields");
        if (mappingEntries == null || tarFields == null || tarFields.isEmpty()) {
            return;
        }

        // Target names are gathered by comma-splitting every tar_column and dropping empty parts.
        // For example, columns "x,y" and "z" keep target rows x, y and z, remove a row w, and
        // always keep rows with an empty field_name_tar.
        Set<String> mappingTarColumns = mappingEntries.stream()
                .flatMap(e -> Arrays.stream(D.s(e.getString("tar_column")).split(",")))
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());

        tarFields.removeIf(row -> {
            String fieldNameTar = row.getString("field_name_tar");
            return StringUtils.isNotEmpty(fieldNameTar)
                    && !mappingTarColumns.contains(fieldNameTar);
        });
    }


    /**
     * 如果包含转换规则：将所有分录的 preview_text 通过 \n 拼接后设置到默认脚本
     */
    private static void fillTransferRuleScripts(IDataModel model, DynamicObject task) {
        // Reads mapping_entries from the form model, not from the task. Rows without rule text, or
        // whose JSON parses to null, are skipped.
        DynamicObjectCollection mappingEntries = model.getEntryEntity("mapping_entries");
        if (mappingEntries == null || mappingEntries.isEmpty()) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (DynamicObject entry : mappingEntries) {
            String transferRuleText = entry.getString("transfer_rule_text");
            if (StringUtils.isEmpty(transferRuleText)) {
                continue;
            }
            Map<String, Object> config = JSONUtils.parse(transferRuleText, Map.class);
            if (config == null) {
                continue;
            }
            String previewText = D.s(config.get("preview_text"));
            if (StringUtils.isNotEmpty(previewText)) {
                // Non-empty preview texts are joined with a newline in row order; for example, "A"
                // and "B" give "A\nB".
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(previewText);
            }
        }

        if (sb.length() > 0) {
            // default_script gets the fixed value "default_script", and the joined text goes into
            // default_script_tag. When no preview text is found, both stay null from the earlier
            // reset.
            task.set("default_script", "default_script");
            task.set("default_script_tag", sb.toString());
        }
    }

    /**
     * 设置默认运行配置和默认运行参数。
     */
    private static void setDefaultValues(DynamicObject task) {
        // Runs last and overwrites these values on every save, even for a loaded task, so its
        // status returns to Draft and run settings such as batch_size and timeout go back to these
        // constants.
        task.set("data_action", "_INSERT");
        task.set("run_type", "manual");
        task.set("importmode", "1");
        task.set("batch_size", 1);
        task.set("timeout", 3);
        task.set("max_threads", 1);
        task.set("work_area_size", 300);
        task.set("checkpoint", 30);
        task.set("log_level", "ERROR");
        task.set("batchscpt_size", 300);
        task.set("status", ETLStatusEnum.Draft.getNumber());
        task.set("optstep", 1);
        task.set("usable", ETLStatusEnum.Enabled.getNumber());
    }

}
