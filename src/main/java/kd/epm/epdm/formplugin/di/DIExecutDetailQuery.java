/*
 * Serves the rows of an execution-detail report, reading data for one execution through a
 * data-query service picked by the "isSrc" parameter. The report runs in batches: queryBatchBy
 * sets the batch sizes and returns the key rows, and query then loads the full data for the keys
 * of one batch. Both paths read all inputs from the query's custom parameters. Both fall back to a
 * zero-row data set when the execution id is missing or anything fails, and both retype money and
 * numeric columns to BigDecimal. getColumns builds the matching column layout from the same
 * parameters, nesting "_s" and "_t" columns under source and target groups in step2.
 */
package kd.epm.epdm.formplugin.di;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epdm.business.di.service.DIDataQueryFactory;
import kd.epm.epdm.business.di.util.CollectionUtil;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;
import kd.epm.epdm.business.di.util.StringUtils;

/**
 * The report framework calls queryBatchBy for the batch keys, query for each batch and getColumns
 * for the layout; none of these keeps state between calls.
 */
public class DIExecutDetailQuery extends AbstractReportListDataPlugin {
    private static final String TEMP_TABLE = "t_epdm_discheme";
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, DIExecutDetailQuery.class);

    /**
     * Loads the detail rows for the keys of the current batch, building the SQL with buildDataSql
     * and running it through the same service.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object param) throws Throwable {

        try {
            Map<String, Object> customParam = reportQueryParam.getCustomParam();
            String executeId = (String) customParam.get("executeId");
            if (executeId == null) {
                return getEmptyDataSet();
            }
            String database = (String) customParam.get("database");
            DBRoute dataDBRoute = new DBRoute(database);
            String curStep = (String) customParam.get("curStep");
            String isSrc = (String) customParam.get("isSrc");
            String extendsTable = (String) customParam.get("extendstable");
            String extendsTableCp = (String) customParam.get("extendstable_cp");

            // The first column of every batch row is read as a Long key; duplicates collapse in
            // the set, so the service gets each key once.
            IReportBatchQueryInfo byBatchInfo = reportQueryParam.byBatchInfo();
            List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
            Set<Long> matIdsOfCurrentBatch = new HashSet<>(2000);

            for (Row currentBatchRow : currentBatchRows) {
                Long matId = currentBatchRow.getLong(0);
                matIdsOfCurrentBatch.add(matId);
            }
            // With no keys there is nothing to restrict the query to, so a zero-row set is
            // returned instead of calling the service.
            if (matIdsOfCurrentBatch.size() == 0) {
                return getEmptyDataSet();
            }
            Map<String, Object> metricMap = (Map<String, Object>) customParam.get("metric");
            // If executeId does not parse as a Long, the NumberFormatException reaches the catch
            // below and the caller gets an empty data set.
            BizTableRequest dataSql = DIDataQueryFactory.getDataQueryService(isSrc).buildDataSql(dataDBRoute,curStep,extendsTable,extendsTableCp,Long.valueOf(executeId),matIdsOfCurrentBatch,metricMap);
            DataSet result = DIDataQueryFactory.getDataQueryService(isSrc).queryData(dataSql);
            return ensureBigDecimalForNumericCols(result, customParam);
        } catch (Throwable e) {
            log.error("query DataSet error:",e);
            return getEmptyDataSet();
        }
    }

    /**
     * Produces the data set the framework splits into batches, applying the extra filter text and,
     * unless clearFilter is set, the user's table-header filters.
     */
    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        try {
            Map<String, Object> customParam = queryParam.getCustomParam();
            String executeId = (String) customParam.get("executeId");
            if (executeId == null) {
                return getEmptyDataSet();
            }

            IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
            // Each batch handed to query holds at most 1000 rows, and at most 50000 rows are
            // cached.
            byBatchInfo.setCountPerBatch(1000);
            byBatchInfo.setMaxRowCountCached(50000);

            String database = (String) customParam.get("database");
            DBRoute dataDBRoute = new DBRoute(database);
            String curStep = (String) customParam.get("curStep");
            String isSrc = (String) customParam.get("isSrc");
            String extendsTable = (String) customParam.get("extendstable");
            String extendsTableCp = (String) customParam.get("extendstable_cp");


            String otherFilter = (String) customParam.get("otherFilter");
            String clearFilter = (String) customParam.get("clearFilter");

            // A non-empty clearFilter skips the header filters, so only the otherFilter text from
            // the parameters is used.
            if (StringUtils.isEmpty(clearFilter)) {
                otherFilter = getOtherFilterFromFilterInfo(queryParam.getFilter(), otherFilter,curStep,dataDBRoute,extendsTable,extendsTableCp);
            }

            Map<String, Object> metricMap = (Map<String, Object>) customParam.get("metric");
            BizTableRequest dataSql = DIDataQueryFactory.getDataQueryService(isSrc).buildDataSqlBatchBy(dataDBRoute,curStep,extendsTable,extendsTableCp,Long.parseLong(executeId),otherFilter,metricMap);
            DataSet result = DIDataQueryFactory.getDataQueryService(isSrc).queryData(dataSql);
            return ensureBigDecimalForNumericCols(result, customParam);
        }catch (Throwable e){
            log.error("query DataSet error:",e);
            return getEmptyDataSet();
        }
    }

    /**
     * Builds a result with a single fid column and no rows from t_epdm_discheme. The filter 1=2 is
     * never true, so the real table is read for its shape only.
     */
    protected DataSet getEmptyDataSet() {
        BizTableRequest tableRequest = new BizTableRequest(TEMP_TABLE, "EPM.EPDM", null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>();
        BizDataModelRequest.SelectField field = new BizDataModelRequest.SelectField("fid", "fid");
        selects.add(field);
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = QFilter.of("1=2");
        filters.add(filter);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);
        return DIIntegrationUtil.getDataSetByRequest(tableRequest, "getEmptyDataSet");
    }

    /**
     * Adds one " and ..." clause per header filter item to otherFilter and returns the joined
     * string. For example, otherFilter "x=1" and an item fname LIKE abc give "x=1 and fname like
     * '%abc%'". A null filter or an empty item list returns otherFilter unchanged.
     */
    private String getOtherFilterFromFilterInfo(FilterInfo filter, String otherFilter, String curStep,DBRoute dataDBRoute,String extendsTable,String extendsTableCp) {
        if (filter  == null) {
            return otherFilter;
        }
        List<FilterItemInfo> tableHeadFilterItems = filter.getTableHeadFilterItems();
        if (CollectionUtil.isEmpty(tableHeadFilterItems)) {
            return otherFilter;
        }
        Set<String> colSet = new HashSet<>();
        // In step1 the allowed columns come from extendsTable, and in every other step from
        // extendsTableCp.
        if ("step1".equals(curStep)) {
            addColSet(dataDBRoute,colSet,extendsTable);
        }else {
            addColSet(dataDBRoute,colSet,extendsTableCp);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(otherFilter == null ? "" : otherFilter);
        for (FilterItemInfo filterItemInfo : tableHeadFilterItems) {
            sb.append(getFilterStr(colSet,filterItemInfo.getPropName(), filterItemInfo.getCompareType(), filterItemInfo.getValue()));
        }
        return sb.toString();
    }

    /**
     * Names are lowercased here, and getFilterStr lowercases its lookup key the same way, so the
     * match ignores case.
     */
    protected void addColSet(DBRoute dataDBRoute,Set<String> colSet,String table) {
        List<String> columnNames = DB.getColumnNames(dataDBRoute, table);
        colSet.addAll(columnNames.stream().map(String::toLowerCase).collect(Collectors.toSet()));
    }
    //根据列名和比较类型拼接简单的字符串过滤条件，不在表字段中的列不参与过滤
    private String getFilterStr(Set<String> colSet,String propName, String compareType, Object value) {
        propName = getRealColumnName(propName);//过滤条件可能是过了别名的，需要还原过来的真实字段名称
        // When there is no dot, dotIndex is -1 and substring(0) checks the whole name. For
        // "b.famount" only "famount" is checked.
        int dotIndex = propName.indexOf('.');
        if (!colSet.contains(propName.substring(dotIndex + 1).toLowerCase())) {
            return "";
        }
        // A table prefix is accepted only if it is a plain identifier: a letter or underscore
        // first, then letters, digits or underscores.
        if (dotIndex >= 0 && !propName.substring(0, dotIndex).matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return "";
        }
        // The value is mapped after the prefix is restored, so the status mapping applies only
        // when the column name has no table prefix.
        value = getRealValue(propName, value);
        switch (compareType) {
            case "LIKE":
                return  " and " + propName + " like '%" + escapeSqlValue(value) + "%'";
            case "NOT LIKE":
                return  " and " + propName + " not like '%" + escapeSqlValue(value) + "%'";
            case "=":
                return  " and " + propName + " = '" + escapeSqlValue(value) + "'";
            case "<>":
                return  " and " + propName + " <> '" + escapeSqlValue(value) + "'";
            // The two mixed-case variants give prefix and suffix matches: "lIKE" turns abc into
            // like 'abc%' and "like" into like '%abc'.
            case "lIKE":
                return  " and " + propName + " like '" + escapeSqlValue(value) + "%'";
            case "like":
                return  " and " + propName + " like '%" + escapeSqlValue(value) + "'";
            case "ISNULL":
                return  " and " + propName + " is null";
            case "NOTISNULL":
                return  " and " + propName + " is not null";
            // Any other compare type adds no condition, so that filter item is ignored.
            default:
                return "";
        }

    }

    // 单引号加倍，防止过滤值跳出SQL字符串字面量
    private String escapeSqlValue(Object value) {
        return value.toString().replace("'", "''");
    }

    /**
     * Turns the localized display labels of the two status columns into stored codes. For
     * fmatchingstatus the failure label becomes "0" and success "1"; for folapstatus no becomes
     * "0" and yes "1". Other values pass through unchanged.
     */
    private Object getRealValue(String propName, Object value) {
        if (value == null) {
            return null;
        }
        if ("fmatchingstatus".equals(propName)) {
            if (ResManager.loadKDString("失败", "EPDMDIExecuteDetailPlugin_2", "epm-epml-formplugin", new Object[0]).equals(value.toString())) {
                return "0";
            }
            if (ResManager.loadKDString("成功", "EPDMDIExecuteDetailPlugin_1", "epm-epml-formplugin", new Object[0]).equals(value.toString())) {
                return "1";
            }
        } else if ("folapstatus".equals(propName)) {
            if (ResManager.loadKDString("否", "EPDMDIExecuteDetailPlugin_4", "epm-epml-formplugin", new Object[0]).equals(value.toString())) {
                return "0";
            }
            if (ResManager.loadKDString("是", "EPDMDIExecuteDetailPlugin_3", "epm-epml-formplugin", new Object[0]).equals(value.toString())) {
                return "1";
            }
        }
        return value;
    }

    /**
     * Names of the form "__name__..." become "b.f" + name. "__amount__x" splits into ["",
     * "amount", "x"] and gives "b.famount". "__amount" splits into only two parts and stays as it
     * is.
     */
    private String getRealColumnName(String columnName) {
        if(columnName.startsWith("__")) {//剔除别名
            String[] split = columnName.split("__");
            if (split.length > 2) {
                columnName = "b.f" + split[1];
            }
        }
        return columnName;
    }

    /**
     * Rebuilds the column list from scratch from the custom parameters, clearing whatever the
     * superclass returned. With no executeId or no columnNames, the report has no columns.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        columns = super.getColumns(columns);
        columns.clear();
        //executeId为空则无法构建报表数据，直接返回
        Map<String, Object> customParam = getQueryParam().getCustomParam();
        String executeId = (String) customParam.get("executeId");
        if (executeId == null) {
            return columns;
        }


        List<String> columnNames = (List<String>) customParam.get("columnNames");
        if (columnNames == null) {
            return columns;
        }
        // Column entries may be SQL select items such as "t.fx as fx_s"; only the alias is kept,
        // so keys match the result set's field names.
        columnNames = trunAs(columnNames);
        Map<String, String> nameLable = (Map<String, String>) customParam.get("nameLable");

        String singlemetric = (String) customParam.get("money_attr");
        String step1 = (String) customParam.get("curStep");
        Set<String> moneyAttrList = DIExecuteDetailPlugin.getMoneyAttrSet(singlemetric);
        Map<String, String> fieldTypeMap = (Map<String, String>) customParam.get("fieldTypeMap");
        ReportColumnGroup sourceGroup = null;
        ReportColumnGroup targetGroup = null;
        // In step2 the two groups are placed first. Later columns whose names end in "_s" or "_t"
        // become their children; other columns follow the groups or are placed at the front.
        if ("step2".equals(step1)) {
            sourceGroup = new ReportColumnGroup();
            sourceGroup.setCaption(new LocaleString(ResManager.loadKDString("数据源字段", "EPDMDIExecuteDetailPlugin_24", "epm-epml-formplugin")));
            sourceGroup.setFieldKey("sourceGroup");
            targetGroup = new ReportColumnGroup();
            targetGroup.setCaption(new LocaleString(ResManager.loadKDString("目标模型字段", "EPDMDIExecuteDetailPlugin_25", "epm-epml-formplugin")));
            targetGroup.setFieldKey("targetGroup");
            columns.add(sourceGroup);
            columns.add(targetGroup);
        }
        for (String columnName : columnNames) {
            // A column is shown as a decimal if it is a money attribute or its type in
            // fieldTypeMap is "numeric". The same test drives the BigDecimal retyping, so display
            // and data types stay in line.
            if (moneyAttrList.contains(columnName) || isNumtype(columnName, fieldTypeMap)) {
                DecimalReportColumn qty = new DecimalReportColumn();
                qty.setSummary(1);
                // In step1 the measure column, named "f" plus money_attr (for example famount when
                // money_attr is amount), gets a fixed caption instead of its label.
                if ("step1".equals(step1) && columnName.equals("f" + singlemetric)) {
                    qty.setCaption(new LocaleString(ResManager.loadKDString("方案度量数值", "EPDMDIExecuteDetailPlugin_26", "epm-epml-formplugin")));
                } else {
                    qty.setCaption(new LocaleString(nameLable.get(columnName) == null ? columnName : nameLable.get(columnName)));
                }
                qty.setFieldKey(columnName);
                // Decimals show nine places, and zeros are shown rather than left blank.
                qty.setScale(9);
                qty.setFieldType("decimal");
                qty.setZeroShow(true);
                if ("step2".equals(step1)) {
                    if ("ffbybalance_d_s".equals(columnName)) {
                        // ffbybalance_d_s goes before the groups when it is the first listed
                        // column, otherwise right after the first column. If fmatchingstatus is
                        // later inserted at 0, it moves one step further right.
                        columns.add("ffbybalance_d_s".equals(columnNames.get(0)) ? 0 : 1, qty);
                    } else if (columnName.endsWith("_s")) {
                        sourceGroup.getChildren().add(qty);
                    } else if (columnName.endsWith("_t")) {
                        targetGroup.getChildren().add(qty);
                    } else {
                        columns.add(qty);
                    }
                } else {
                    columns.add(qty);
                }
            } else {
                // 创建非数字列
                ReportColumn qty = new ReportColumn();
                qty.setFieldType("text");
                qty.setCaption(new LocaleString(nameLable.get(columnName) == null ? columnName : nameLable.get(columnName)));
                qty.setFieldKey(columnName);
                if ("step2".equals(step1)) {
                    // The matching-status column is always put first, ahead of both groups and of
                    // any column inserted earlier.
                    if ("fmatchingstatus".equals(columnName)) {
                        columns.add(0, qty);
                    } else if (columnName.endsWith("_s")) {
                        sourceGroup.getChildren().add(qty);
                    } else if (columnName.endsWith("_t")) {
                        targetGroup.getChildren().add(qty);
                    } else {
                        columns.add(qty);
                    }
                } else {
                    columns.add(qty);
                }
            }

        }
        return columns;
    }

    /**
     * Splits on the exact text " as " and keeps the second part, so "a as b" gives "b". Names
     * without it are copied unchanged, and the order is kept.
     */
    private List<String> trunAs(List<String> columnNames) {
        List<String> newColumnNames = new ArrayList<>(16);
        for (String name : columnNames) {
            if (name.contains(" as ")) {
                name = name.split(" as ")[1];
            }
            newColumnNames.add(name);
        }
        return newColumnNames;
    }

    /**
     * fieldTypeMap is keyed by lowercase column names, so the lookup lowercases first.
     */
    private boolean isNumtype(String columnName, Map<String, String> fieldTypeMap) {
        return "numeric".equals(fieldTypeMap.get(columnName.toLowerCase()));
    }

    /**
     * 将金额属性列和numeric类型列的字段类型统一为BigDecimal
     */
    private DataSet ensureBigDecimalForNumericCols(DataSet source, Map<String, Object> customParam) {
        // A result with no field metadata is returned unchanged, since there is nothing to retype.
        RowMeta srcMeta = source.getRowMeta();
        if (srcMeta == null || srcMeta.getFieldCount() == 0) {
            return source;
        }
        String singlemetric = (String) customParam.get("money_attr");
        Set<String> moneyAttrSet = DIExecuteDetailPlugin.getMoneyAttrSet(singlemetric);
        @SuppressWarnings("unchecked")
        Map<String, String> fieldTypeMap = (Map<String, String>) customParam.get("fieldTypeMap");
        Field[] srcFields = srcMeta.getFields();
        Field[] newFields = new Field[srcFields.length];
        boolean modified = false;
        for (int i = 0; i < srcFields.length; i++) {
            Field f = srcFields[i];
            String name = f.getName().toLowerCase();
            if (moneyAttrSet.contains(name) || isNumtype(name, fieldTypeMap)) {
                // Name, alias and nullability are kept and only the data type becomes BigDecimal,
                // so columns still match the keys set in getColumns.
                newFields[i] = new Field(f.getName(), f.getAlias(), DataType.BigDecimalType, f.isNullable());
                modified = true;
            } else {
                newFields[i] = f;
            }
        }
        // If no column needed retyping, the original data set is returned without a wrapper.
        if (!modified) {
            return source;
        }
        // The source is wrapped with the new row metadata rather than copied. Fields are kept in
        // their original positions, so field indexes stay valid.
        return new BizResultDataSet(source, new RowMeta(newFields));
    }

}
