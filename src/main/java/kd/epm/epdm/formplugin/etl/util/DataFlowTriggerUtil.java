/*
 * Rebuilds the "params" entry grid of an ETL task form from its current filter rows or script API
 * parameters. Values the user had already entered are kept, matched by parameter number.
 * resetParams first snapshots the existing rows into a map with getParamBOMap and clears the grid.
 * It then regenerates preset rows and appends the user parameters left in the map. Finally it
 * locks the number column of preset rows. The other public method lists the next run times of a
 * Quartz cron expression, limited by an optional start and end time.
 */
package kd.epm.epdm.formplugin.etl.util;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.CompareTypeEnum;
import kd.epm.epdm.formplugin.etl.bo.EtlParamBO;

import org.quartz.CronExpression;

public class DataFlowTriggerUtil {
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");


    public static void resetParams(AbstractFormPlugin form, IDataModel model) {
        // Three entry grids are read; "params" is both the snapshot source and the grid that is
        // rebuilt.
        DynamicObjectCollection filterEntries = model.getEntryEntity("filters");
        DynamicObjectCollection apiParamEntries = model.getEntryEntity("api_param");
        DynamicObjectCollection paramEntries = model.getEntryEntity("params");
        // The snapshot must be taken before clear(), or every entered value, description and
        // reference would be lost.
        Map<String, EtlParamBO> paramMap = getParamBOMap(paramEntries);
        paramEntries.clear();
        // Filter rows take precedence: script API parameters are used only when no filter rows
        // exist, and the two sources are never merged.
        if (!filterEntries.isEmpty()) {
            showDataFilterParams(filterEntries, paramEntries, paramMap);
        } else if (!apiParamEntries.isEmpty()) {
            showScriptFilterParams(apiParamEntries, paramEntries, paramMap);
        }
        // Runs after the preset rows exist, because addUserParam drops from the map every number
        // already in the grid.
        addUserParam(paramEntries, paramMap);
        // Runs last because it disables cells by row index, which is only stable once every row
        // has been added.
        setColumnEnable(paramEntries, form);
        form.getView().setVisible(Boolean.TRUE, new String[]{"advconap311111"});
        // The rebuilt collection is written back to the data entity before updateView redraws the
        // grid.
        model.getDataEntity(true).set("params", paramEntries);
        form.getView().updateView("params");
    }


    public static void showScriptFilterParams(DynamicObjectCollection apiParamEntries, DynamicObjectCollection paramEntries, Map<String, EtlParamBO> paramMap) {
        for (DynamicObject row : apiParamEntries) {
            DynamicObject paramsEntry = paramEntries.addNew();
            // The number is the lower-cased field name plus "_in" for multi-valued fields or "_eq"
            // otherwise; for example, a multiple field "OrgId" gives "orgid_in", which is also the
            // key looked up in the snapshot.
            String paramNumber = row.getString("param_field_name").toLowerCase(Locale.ENGLISH);
            String paramName = row.getString("param_field_label");
            if (row.getBoolean("param_is_multiple")) {
                paramNumber = paramNumber + "_in";
            } else {
                paramNumber = paramNumber + "_eq";
            }
            paramsEntry.set("param_number", paramNumber);
            paramsEntry.set("param_name", paramName);
            // Name and type always come from the API row; only value and reference data are
            // carried over from the snapshot.
            paramsEntry.set("param_type", row.getString("param_data_type"));
            EtlParamBO paramBO = paramMap.get(paramNumber);
            paramsEntry.set("param_value", paramBO != null ? paramBO.getValue() : "");
            paramsEntry.set("param_refshow", paramBO != null ? paramBO.getRefShow() : "");
            paramsEntry.set("param_refdata", paramBO != null ? paramBO.getRefData() : "");
            paramsEntry.set("param_reftype", paramBO != null ? paramBO.getRefType() : "");
            paramsEntry.set("ismultiple", row.get("param_is_multiple"));
            paramsEntry.set("param_var_basedata", null);
            paramsEntry.set("ispresetparam", "1");
        }
    }

    /**
     * 将数据过滤条件中的变量显示到参数行
     *
     * @param filterEntries 数据过滤条件
     * @param paramEntries  参数
     */

    public static void showDataFilterParams(DynamicObjectCollection filterEntries, DynamicObjectCollection paramEntries, Map<String, EtlParamBO> paramMap) {
        for (DynamicObject row : filterEntries) {
            // Only rows for which D.x(isvar) is true become parameters; rows with an empty filter
            // column are skipped too.
            if (!D.x(row.get("isvar"))) {
                continue;
            }
            String filterColumn = row.getString("filter_column");
            String filterCompare = row.getString("filter_compare");
            String filterLabel = row.getString("filter_label");
            String filterType = row.getString("filter_type");
            String filterValueFixed = row.getString("filter_value_fixed");
            CompareTypeEnum compareType = CompareTypeEnum.get(filterCompare);
            if (StringUtils.isEmpty(filterColumn)) {
                continue;
            }
            DynamicObjectCollection vars = row.getDynamicObjectCollection("vars_basedata");
            // Without linked variables, one row is made whose number comes from the column and
            // comparison; saved values win over the filter's label, type and fixed value.
            if (vars.isEmpty()) {
                DynamicObject paramsEntry = paramEntries.addNew();
                String paramNumber = getParamNumber(filterColumn, compareType);
                EtlParamBO paramBO = paramMap.get(paramNumber);
                paramsEntry.set("param_number", paramNumber);
                paramsEntry.set("param_name", paramBO != null ? paramBO.getName() : filterLabel);
                paramsEntry.set("param_type", paramBO != null ? paramBO.getType() : filterType);
                paramsEntry.set("param_desc", paramBO != null ? paramBO.getDesc() : "");
                paramsEntry.set("param_value", paramBO != null ? paramBO.getValue() : filterValueFixed);
                paramsEntry.set("param_refshow", paramBO != null ? paramBO.getRefShow() : "");
                paramsEntry.set("param_refdata", paramBO != null ? paramBO.getRefData() : "");
                paramsEntry.set("param_reftype", paramBO != null ? paramBO.getRefType() : "");
                paramsEntry.set("ismultiple", getIsMultiple(filterCompare));
                // 0L marks a row not tied to a task variable; the variable branch stores the
                // variable's id instead.
                paramsEntry.set("param_var_basedata", 0L);
                paramsEntry.set("ispresetparam", "1");
            } else {
                // With linked variables, their records are loaded from epdm_etl_task_var, and one
                // row is added per returned record, numbered by the variable's own number.
                List<Long> idList = vars.stream().map(varRow -> varRow.getLong("fbasedataid_id")).collect(Collectors.toList());
                DynamicObjectCollection varColl = QueryServiceHelper.query("epdm_etl_task_var", "id,number,name,value_fixed",
                        new QFilter[]{new QFilter("id", "in", idList)});
                for (DynamicObject varEntry : varColl) {
                    DynamicObject paramsEntry = paramEntries.addNew();
                    String paramNumber = varEntry.getString("number");
                    EtlParamBO paramBO = paramMap.get(paramNumber);
                    paramsEntry.set("param_number", paramNumber);
                    // The name always comes from the variable record, even when a saved entry
                    // exists for that number.
                    paramsEntry.set("param_name", varEntry.getString("name"));
                    paramsEntry.set("param_type", paramBO != null ? paramBO.getType() : filterType);
                    paramsEntry.set("param_desc", paramBO != null ? paramBO.getDesc() : "");
                    paramsEntry.set("param_value", paramBO != null ? paramBO.getValue() : varEntry.getString("value_fixed"));
                    paramsEntry.set("param_refshow", paramBO != null ? paramBO.getRefShow() : "");
                    paramsEntry.set("param_refdata", paramBO != null ? paramBO.getRefData() : "");
                    paramsEntry.set("param_reftype", paramBO != null ? paramBO.getRefType() : "");
                    paramsEntry.set("ismultiple", getIsMultiple(filterCompare));
                    paramsEntry.set("param_var_basedata", varEntry.getLong("id"));
                    paramsEntry.set("ispresetparam", "1");
                }
            }
        }
    }

    /**
     * 添加任务中的用户参数
     */
    public static void addUserParam(DynamicObjectCollection paramEntries, Map<String, EtlParamBO> paramMap) {
        // This mutates the caller's map: every number already shown is removed, so only numbers no
        // longer produced by filters or API parameters remain.
        paramEntries.forEach(entry -> paramMap.remove(entry.getString("param_number")));
        for (EtlParamBO paramBO : paramMap.values()) {
            // Leftover entries for which D.x(isPreset) is true are dropped, so stale preset rows
            // disappear once their filter is gone.
            if (!D.x(paramBO.getIsPreset())) {
                DynamicObject paramsEntry = paramEntries.addNew();
                paramsEntry.set("param_number", paramBO.getNumber());
                paramsEntry.set("param_name", paramBO.getName());
                paramsEntry.set("param_type", paramBO.getType());
                paramsEntry.set("param_desc", paramBO.getDesc());
                paramsEntry.set("param_value", paramBO.getValue());
                // User parameters are always stored as multiple and as non-preset ("0"), so
                // setColumnEnable leaves their number editable.
                paramsEntry.set("ismultiple", "1");
                paramsEntry.set("param_var_basedata", 0L);
                paramsEntry.set("ispresetparam", "0");
                paramsEntry.set("param_refshow", paramBO.getRefShow());
                paramsEntry.set("param_refdata", paramBO.getRefData());
                paramsEntry.set("param_reftype", paramBO.getRefType());
            }
        }

    }


    public static Map<String, EtlParamBO> getParamBOMap(DynamicObjectCollection paramEntries) {
        // LinkedHashMap keeps grid order, so re-added user parameters appear in their previous
        // order. A repeated number overwrites the earlier entry's data but keeps its first
        // position.
        Map<String, EtlParamBO> paramMap = new LinkedHashMap<>(16);
        for (DynamicObject obj : paramEntries) {
            EtlParamBO paramBO = new EtlParamBO();
            paramBO.setNumber(obj.getString("param_number"));
            paramBO.setName(obj.getString("param_name"));
            paramBO.setValue(obj.getString("param_value"));
            paramBO.setType(obj.getString("param_type"));
            paramBO.setDesc(obj.getString("param_desc"));
            paramBO.setIsPreset(obj.getString("ispresetparam"));
            paramBO.setRefShow(obj.getString("param_refshow"));
            paramBO.setRefData(obj.getString("param_refdata"));
            paramBO.setRefType(obj.getString("param_reftype"));
            paramMap.put(paramBO.getNumber(), paramBO);
        }
        return paramMap;
    }


    /**
     * 模板预置参数是不可编辑的,更新视图
     **/
    public static void setColumnEnable(DynamicObjectCollection paramEntries, AbstractFormPlugin form) {
        for (int i = 0; i < paramEntries.size(); i++) {
            DynamicObject paramEntry = (DynamicObject) paramEntries.get(i);
            // Only preset rows are disabled; rows not matching are not explicitly re-enabled here.
            if (D.x(paramEntry.getString("ispresetparam"))) {
                form.getView().setEnable(Boolean.valueOf(false), i, new String[]{"param_number"});
            }
        }

    }


    private static String getParamNumber(String filterColumn, CompareTypeEnum compareType) {
        // Dots become underscores and the enum constant name is appended, then everything is
        // lower-cased; for example, "org.number" with a constant named IN gives "org_number_in".
        return (filterColumn.replace(".", "_") + "_" + compareType.name()).toLowerCase(Locale.ROOT);
    }

    private static int getIsMultiple(String filterCompare) {
        // The match is exact and case-sensitive; any other comparison, including null, yields 0.
        if ("in".equals(filterCompare) || "not in".equals(filterCompare)) {
            return 1;
        }
        return 0;
    }

    public static String getRecentTopPlansDesc(String cron, int size) {
        return getRecentTopPlansDesc(null, null, cron, size);
    }

    /**
     * Builds one line per run, as "第i次：yyyy-MM-dd HH:mm:ss", for up to size runs; size zero or
     * less gives an empty string for a valid cron.
     */
    public static String getRecentTopPlansDesc(Timestamp startTime, Timestamp endTime, String cron, int size) {
        StringBuilder sb = new StringBuilder();
        try {
            if (CronExpression.isValidExpression(cron)) {
                Date date = getStartDate(startTime);
                CronExpression cronExe = new CronExpression(cron);
                for (int i = 1; i <= size; i++) {
                    // Each run is searched strictly after the previous one, starting from
                    // getStartDate.
                    date = cronExe.getNextValidTimeAfter(date);
                    // When a run falls after the end time, the thrown exception stops the loop;
                    // the catch appends its message after the lines already built. For example,
                    // with size 5 and an end time between the third and fourth run, three lines
                    // are followed by the message for run 4.
                    checkDateIsExpired(date, i, endTime);
                    sb.append(ResManager.loadKDString("第", "DataFlowTriggerUtil_1", "epm-epml-formplugin")).append(i).append(ResManager.loadKDString("次：", "DataFlowTriggerUtil_2", "epm-epml-formplugin")).append(formatDate(date)).append('\n');
                }
            } else {
                sb.append(String.format(ResManager.loadKDString("表格内填写内容解析的Cron表达式:%s非法，无法计算，请参考上方tips规则更改。", "DataFlowTriggerUtil_3", "epm-epml-formplugin"), cron));
            }
        } catch (Exception e) {
            sb.append(e.getMessage());
        }
        return sb.toString();
    }

    private static Date getStartDate(Timestamp startTime) {
        // A missing or past start time means counting from now; only a future start time is used
        // as given.
        return (startTime == null || startTime.getTime() < System.currentTimeMillis()) ? new Date() : startTime;
    }

    private static String formatDate(Date date) {
        // Formatting uses the JVM's default time zone.
        return DATE_FORMATTER.format(LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()));
    }

    private static void checkDateIsExpired(Date date, int i, Timestamp endTime) {
        // A null or non-positive end time means no end limit; the message reports this run number
        // and one less as the count of runs that happen.
        if (endTime != null && endTime.getTime() > 0 && date.getTime() > endTime.getTime()) {
            throw new KDBizException(String.format(ResManager.loadKDString("根据调度计划计算，第%1$s次执行时间是%2$s，大于结束时间%3$s，当前任务将在执行%4$s次后停止。", "DataFlowTriggerUtil_4", "epm-epml-formplugin"), i, formatDate(date), D.t(endTime), i - 1));
        }
    }
}
