/*
 * Builds the text of an ETL transfer-rule script from the values on a form data model. genScript
 * reads the rule type and hands the model to the base-data, assistant-data or datetime generator.
 * The two lookup generators take their required values from readCommonFields. They resolve column
 * names and a query parameter type from entity metadata, and buildScript joins these into a script
 * that calls query_value with one bound parameter. The datetime generator assigns the converted
 * source value to _date_ and formats it, parsing templates that mix literal text with <% %> format
 * markers. The generators return an empty string when a required value is empty, and no state is
 * kept between calls.
 */
package kd.epm.epdm.formplugin.etl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.EtlTransferRuleTypeEnum;

/**
 * 数据转换关系配置辅助类
 */
public class EtlTransferRuleConfigUtil {

    /**
     * Private so the class cannot be instantiated; every member is static and takes the data model
     * as an argument.
     */
    private EtlTransferRuleConfigUtil() {
    }


    /**
     * Keys of the model properties that the generators read with model.getValue; each must match a
     * property key on the calling form.
     */
    public static final String FIELD_TAR_FIELD = "tar_field";

    public static final String FIELD_BASEDATA = "basedata";

    public static final String FIELD_ASSISTANT = "assistantdata";

    public static final String FIELD_SRC_FIELD = "src_field";

    public static final String MID_TABLE_FIELD = "mid_table_field";

    public static final String FIELD_REF_FIELD = "ref_field";

    public static final String FIELD_RETURN_FIELD = "return_field";

    public static final String FIELD_DEFAULT_VALUE = "default_value";

    public static final String FIELD_RULE_TYPE = "rule_type";

    public static final String FIELD_DATETIME_TAR = "datetime_tar";

    public static final String FIELD_DATETIME_FORMAT = "datetime_format";

    /**
     * Recognised values of datetime_tar: "timestamp" selects plain conversion, and "others" reads
     * a custom format from datetime_format. Any other non-empty value is itself used as the format
     * string.
     */
    private static final String DATETIME_TAR_TIMESTAMP = "timestamp";
    private static final String DATETIME_TAR_OTHERS = "others";

    /**
     * Entity whose metadata resolves column names for assistant data; the generated query itself
     * targets a fixed table.
     */
    private static final String ASSISTANT_DATA_ENTITY = "bos_assistantdata_detail";

    /**
     * 公共字段读取结果封装。
     */
    private static class CommonFields {
        /**
         * Read-only values for one generation pass; readCommonFields guarantees srcField,
         * refField, returnField and a lowercased midTableField are non-empty, while defaultValue
         * may be empty.
         */
        final String srcField;
        final String refField;
        final String returnField;
        final String defaultValue;
        final String midTableField;

        CommonFields(String srcField, String refField, String returnField,
                     String defaultValue, String midTableField) {
            this.srcField = srcField;
            this.refField = refField;
            this.returnField = returnField;
            this.defaultValue = defaultValue;
            this.midTableField = midTableField;
        }
    }

    /**
     * 根据日期类型生成内层转换脚本
     */
    public static String genScriptByDatetime(IDataModel model) {
        String srcField = D.s(model.getValue(FIELD_SRC_FIELD));
        String tarField = D.s(model.getValue(FIELD_TAR_FIELD));
        String datetimeTar = D.s(model.getValue(FIELD_DATETIME_TAR));
        // All three of source field, target field and datetime target must be non-empty, otherwise
        // no script is produced.
        if (StringUtils.isEmpty(srcField) || StringUtils.isEmpty(tarField) || StringUtils.isEmpty(datetimeTar)) {
            return "";
        }
        // The target field stands in when no mid-table field is given, and the name is lowercased,
        // so "FDate" is written into the script as tar.fdate.
        String midTableField = D.s(model.getValue(MID_TABLE_FIELD));
        if(StringUtils.isEmpty(midTableField)){
            midTableField = tarField;
        }
        midTableField = midTableField.toLowerCase();
        // Example: src_field "bizdate" and mid-table field "fdate" give
        // "tar.fdate=T(src.bizdate);".
        if (DATETIME_TAR_TIMESTAMP.equals(datetimeTar)) {
            // "tar.x=T(src.y);"
            return "tar." + midTableField + "=T(src." + srcField + ");";
        } else {
            String dateFormat;
            // With "others" the format comes from datetime_format; otherwise the datetime_tar
            // value itself, such as a pattern like yyyyMM, is the format.
            if (DATETIME_TAR_OTHERS.equals(datetimeTar)) {
                dateFormat = D.s(model.getValue(FIELD_DATETIME_FORMAT));
            } else {
                dateFormat = datetimeTar;
            }
            // An empty custom format produces no script rather than an unformatted assignment.
            if (StringUtils.isEmpty(dateFormat)) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            // Example with format yyyyMM: "var _date_=T(src.bizdate);" followed by
            // "tar.fdate=Date.format(_date_,'yyyyMM');". The _date_ variable name must match the
            // one buildDatetimeScript emits.
            sb.append("var _date_=T(src.").append(srcField).append(");\n");
            sb.append("tar.").append(midTableField).append("=").append(buildDatetimeScript(dateFormat)).append(";");
            return sb.toString();
        }
    }

    /**
     * 日期时间格式：不含 "<%" 时整体作为格式串，否则按 "<%格式%>" 标记拼接文本与格式化结果
     */
    static String buildDatetimeScript(String template) {

        // A template without "<%" is treated entirely as one format pattern passed to Date.format.
        if (!template.contains("<%")) {
            return "Date.format(_date_,'" + escapeJsStr(template) + "')";
        }

        // Literal text parts arrive unchanged, and format parts carry a leading \0 marker added by
        // parseDatetimeTemplate.
        List<String> parts = parseDatetimeTemplate(template);

        StringBuilder expr = new StringBuilder();
        for (String part : parts) {
            // Parts are joined with "+" into one string expression. Example: "Q<%yyyy%>end"
            // becomes 'Q'+Date.format(_date_,'yyyy')+'end'.
            if (expr.length() > 0) {
                expr.append("+");
            }
            // The \0 marker is stripped with substring(1) before the pattern is quoted.
            if (part.startsWith("\0")) {
                expr.append("Date.format(_date_,'").append(escapeJsStr(part.substring(1))).append("')");
            } else {
                expr.append("'").append(escapeJsStr(part)).append("'");
            }
        }
        return expr.toString();
    }

    /**
     * Scans left to right, keeping text before each "<%" as a literal part and the text up to the
     * next "%>" as a \0-prefixed format part. An empty marker "<%%>" is dropped, and an unclosed
     * "<%" keeps the rest, including "<%", as literal text. Example: "a<%yy%>b<%MM" gives "a",
     * "\0yy", "b", "<%MM".
     */
    private static List<String> parseDatetimeTemplate(String template) {
        List<String> parts = new ArrayList<>();
        int pos = 0;
        while (pos < template.length()) {
            int start = template.indexOf("<%", pos);
            if (start == -1) {
                String text = template.substring(pos);
                if (!text.isEmpty()) {
                    parts.add(text);
                }
                break;
            }
            if (start > pos) {
                parts.add(template.substring(pos, start));
            }
            // The search for "%>" starts after "<%", so "<%>" does not close itself and is kept as
            // literal text.
            int end = template.indexOf("%>", start + 2);
            if (end != -1) {
                String fmt = template.substring(start + 2, end);
                if (!fmt.isEmpty()) {
                    // 格式标记段以 \0 前缀区分，避免与普通文本混淆
                    parts.add("\0" + fmt);
                }
                // Resume after the two-character "%>" closer.
                pos = end + 2;
            } else {
                String text = template.substring(start);
                if (!text.isEmpty()) {
                    parts.add(text);
                }
                break;
            }
        }
        return parts;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again. Example: it's becomes it\'s inside a single-quoted script literal.
     */
    private static String escapeJsStr(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 根据数据转换类型生成脚本
     */
    public static String genScript(IDataModel model) {
        String ruleType = D.s(model.getValue(FIELD_RULE_TYPE));
        EtlTransferRuleTypeEnum ruleTypeEnum = EtlTransferRuleTypeEnum.getByNumber(ruleType);
        // A rule-type number with no matching enum constant yields an empty script.
        if (ruleTypeEnum == null) {
            return "";
        }
        switch (ruleTypeEnum) {
            case BASE_DATA:
                return EtlTransferRuleConfigUtil.genScriptByBaseData(model);
            case ASSIST_DATA:
                return EtlTransferRuleConfigUtil.genScriptByAssistantData(model);
            case DATETIME:
                return EtlTransferRuleConfigUtil.genScriptByDatetime(model);
            // Rule types other than the three handled here generate no script.
            default:
                return "";
        }
    }

    /**
     * 基础资料类型的转换脚本（直接查询实体元数据获取真实表名与列名）
     *
     * @param model DataModel
     * @return 转换脚本
     */
    public static String genScriptByBaseData(IDataModel model) {
        CommonFields cf = EtlTransferRuleConfigUtil.readCommonFields(model);
        if (cf == null) {
            return "";
        }
        // The selected base-data entity supplies the entity number whose metadata gives the table
        // and column names.
        DynamicObject basedata = (DynamicObject) model.getValue(FIELD_BASEDATA);
        if (basedata == null) {
            return "";
        }
        String entityNumber = basedata.getString("number");
        String tableName;
        String refColumnName;
        String returnColumnName;
        String refFieldType;
        String schemaStr;
        try {
            // The entity alias is used as the table name, and a non-empty DB route key is appended
            // as "@route". Example: alias t_x with route r gives "t_x@r".
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            tableName = entityType.getAlias();
            String schema = entityType.getDBRouteKey();
            // A field missing from the entity leaves a null property, so resolveColumnName falls
            // back to the field name as typed and resolveIscxType to VARCHAR.
            IDataEntityProperty refProp = entityType.getProperties().get(cf.refField);
            IDataEntityProperty returnProp = entityType.getProperties().get(cf.returnField);
            refColumnName = EtlTransferRuleConfigUtil.resolveColumnName(refProp, cf.refField);
            returnColumnName = EtlTransferRuleConfigUtil.resolveColumnName(returnProp, cf.returnField);
            refFieldType = EtlTransferRuleConfigUtil.resolveIscxType(refProp);
            schemaStr = StringUtils.isNotEmpty(schema) ? "@" + schema : "";
        } catch (Exception e) {
            return "";
        }
        // Without a table name no valid query can be built.
        if (StringUtils.isEmpty(tableName)) {
            return "";
        }
        String fullTableExpr = tableName + schemaStr;
        String whereExtra = "";
        return buildScript(cf, fullTableExpr, returnColumnName, refColumnName, refFieldType, whereExtra);
    }

    /**
     * 辅助资料类型的转换脚本
     *
     * @param model DataModel
     * @return 转换脚本
     */
    public static String genScriptByAssistantData(IDataModel model) {
        CommonFields cf = EtlTransferRuleConfigUtil.readCommonFields(model);
        if (cf == null) {
            return "";
        }
        DynamicObject assistant = (DynamicObject) model.getValue(FIELD_ASSISTANT);
        if (assistant == null) {
            return "";
        }
        // An id of 0 means no assistant-data group is selected, so no script is generated.
        long groupId = assistant.getLong("id");
        if (groupId == 0) {
            return "";
        }
        // 查询 bos_assistantdata_detail 元数据解析列名
        String refColumnName;
        String returnColumnName;
        String refFieldType;
        try {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(ASSISTANT_DATA_ENTITY);
            IDataEntityProperty refProp = entityType.getProperties().get(cf.refField);
            IDataEntityProperty returnProp = entityType.getProperties().get(cf.returnField);
            refColumnName = EtlTransferRuleConfigUtil.resolveColumnName(refProp, cf.refField);
            returnColumnName = EtlTransferRuleConfigUtil.resolveColumnName(returnProp, cf.returnField);
            refFieldType = EtlTransferRuleConfigUtil.resolveIscxType(refProp);
        } catch (Exception e) {
            // If metadata cannot be read, the configured field names are used directly as columns
            // and the parameter is bound as VARCHAR.
            refColumnName = cf.refField;
            returnColumnName = cf.returnField;
            refFieldType = "VARCHAR";
        }
        String fullTableExpr = "t_bas_assistantdataentry@sys";
        // Restricts rows to the selected group, e.g. group id 123 appends " and fgroupid=123"
        // after the reference condition.
        String whereExtra = " and fgroupid=" + groupId;
        return buildScript(cf, fullTableExpr, returnColumnName, refColumnName, refFieldType, whereExtra);
    }

    /**
     * 从 DataModel 读取公共字段，返回 null 表示必填字段缺失
     */
    private static CommonFields readCommonFields(IDataModel model) {
        String tarField = D.s(model.getValue(FIELD_TAR_FIELD));
        String srcField = D.s(model.getValue(FIELD_SRC_FIELD));
        String refField = D.s(model.getValue(FIELD_REF_FIELD));
        String returnField = D.s(model.getValue(FIELD_RETURN_FIELD));
        String defaultValue = D.s(model.getValue(FIELD_DEFAULT_VALUE));
        String midTableField = D.s(model.getValue(MID_TABLE_FIELD));
        // The target field serves only as a fallback for the mid-table field; it is not stored
        // otherwise.
        if(StringUtils.isEmpty(midTableField)){
            midTableField = tarField;
        }
        // A null result tells both lookup generators to return an empty script; the default value
        // is optional and not checked.
        if (StringUtils.isEmpty(midTableField) || StringUtils.isEmpty(srcField)
                || StringUtils.isEmpty(refField) || StringUtils.isEmpty(returnField)) {
            return null;
        }
        return new CommonFields(srcField, refField, returnField, defaultValue, midTableField.toLowerCase());
    }

    /**
     * 构建最终 SQL 转换脚本文本
     */
    private static String buildScript(CommonFields cf, String fullTableExpr,
                                      String returnColumn, String refColumn, String refFieldType, String whereExtra) {
        String initValue = StringUtils.isNotEmpty(cf.defaultValue) ? cf.defaultValue : "";
        StringBuilder sb = new StringBuilder();
        // Example output for source matcode, table t_x@r, return column fname, reference column
        // fnumber and type VARCHAR: "var id=src.matcode;", then the select with "where fnumber=?",
        // then "var fnumber= query_value($src, sql, [id], [VARCHAR]);".
        sb.append("var id=src.").append(cf.srcField).append(";\n");
        sb.append("var sql=\"select ").append(returnColumn)
                .append(" from ").append(fullTableExpr)
                .append(" where ").append(refColumn).append("=?")
                .append(whereExtra).append("\";\n");
        sb.append("var fnumber= query_value($src, sql, [id], [").append(refFieldType).append("]);\n");
        // Without a default, the lookup result is assigned unconditionally. With one, a null
        // result assigns the default as a double-quoted string literal.
        if (StringUtils.isEmpty(initValue)) {
            sb.append("tar.").append(cf.midTableField).append("=fnumber;");
        } else {
            sb.append("if(fnumber != null){\n");
            sb.append("  tar.").append(cf.midTableField).append("=fnumber;\n");
            sb.append("}else{\n");
            sb.append("  tar.").append(cf.midTableField).append("=\"").append(initValue).append("\";\n");
            sb.append("}");
        }
        return sb.toString();
    }

    /**
     * 从属性的 Alias 解析数据库列名（空别名回退原始字段名）
     */
    private static String resolveColumnName(IDataEntityProperty property, String fieldName) {
        // A null property or an empty alias returns the field name unchanged; otherwise the alias
        // is lowercased, so "FNUMBER" becomes "fnumber".
        if (property == null) {
            return fieldName;
        }
        String alias = property.getAlias();
        return StringUtils.isNotEmpty(alias) ? alias.toLowerCase() : fieldName;
    }

    /**
     * 根据属性类型返回 ISCX/查询参数类型
     */
    private static String resolveIscxType(IDataEntityProperty property) {
        // Maps the reference property's class to the parameter type name placed in the query_value
        // call. A null property or any unlisted property class maps to VARCHAR.
        if (property == null) {
            return "VARCHAR";
        }
        if (property instanceof LongProp || property instanceof BigIntProp) {
            return "BIGINT";
        }
        if (property instanceof IntegerProp) {
            return "INTEGER";
        }
        if (property instanceof DecimalProp) {
            return "DECIMAL";
        }
        if (property instanceof DateTimeProp || property instanceof DateProp) {
            return "DATETIME";
        }
        return "VARCHAR";
    }

}
