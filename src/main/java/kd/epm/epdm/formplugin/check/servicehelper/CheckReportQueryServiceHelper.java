/*
 * Builds the rows and the row count for a reconciliation report from the report framework's query
 * parameters. Both public entry points accept only a request whose custom parameters carry an
 * "isVerifyQuery" key and a CheckReportQueryParam under "queryParam". Otherwise the count is 0 and
 * the data set is empty. Header filters are divided between the main model and the detail model. A
 * report type without a detail model reads the main model only. Otherwise one page of main records
 * is selected first, then their detail rows are fetched and joined to them. Sorting follows, and
 * every non-queried column is added as a null field.
 */
package kd.epm.epdm.formplugin.check.servicehelper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelQueryParam;
import kd.epm.epdm.business.check.servicehelper.CheckCreateColumnHelper;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.common.check.enums.ReportType;
import kd.epm.epdm.formplugin.check.model.CheckReportQueryParam;
import kd.sdk.epm.epml.check.reportform.colmn.CheckCreateColumnParam;
import kd.sdk.epm.epml.check.reportform.colmn.Column;

public class CheckReportQueryServiceHelper {


    /**
     * Counts only main-model rows, using the query's own filters plus the main-side share of the
     * header filters. Detail-side header filters play no part in the count, and no paging is
     * applied.
     */
    public static int getRealCount(ReportQueryParam param) {
        if (!isRightQuery(param)
        ) {
            return 0;
        }
        Map<String, Object> customParam = param.getCustomParam();
        CheckReportQueryParam queryParam = (CheckReportQueryParam) customParam.get("queryParam");

        CheckBizModelQueryParam mainQueryParam
                = new CheckBizModelQueryParam(queryParam.getScenarioPair().p1, queryParam.getReportType().getMianModelTypeEnum());

        mainQueryParam.getFilters()
                .addAll(queryParam.getFilters());
        Pair<List<QFilter>, List<QFilter>> headFilterList = spiltFilter(queryParam.getCreateColumnParam(), param.getFilter().getHeadFilters());
        if (headFilterList.p1 != null) {


            mainQueryParam.getFilters().addAll(headFilterList.p1);
        }
        int count = CheckDBServiceHelper.count(mainQueryParam.getSceneId(), queryParam.getReportType().getMianModelTypeEnum(), mainQueryParam.getFilters());
        return count;

    }

    public static DataSet queryDataSet(ReportQueryParam param) {

        if (!isRightQuery(param)
        ) {
            // Queries with a constant false filter, so the caller still receives an empty DataSet
            // instead of null.
            return QueryServiceHelper.queryDataSet("query", "epml_checkdifftype", "id", new QFilter("1", "=", 2).toArray(), null);

        }

        Map<String, Object> customParam = param.getCustomParam();
        CheckReportQueryParam queryParam = (CheckReportQueryParam) customParam.get("queryParam");

        ReportType reportType = queryParam.getReportType();

        CheckCreateColumnParam createColumnParam = queryParam.getCreateColumnParam();

        CheckBizModelQueryParam mainQueryParam;

        mainQueryParam = new CheckBizModelQueryParam(queryParam.getScenarioPair().p1, reportType.getMianModelTypeEnum());


        // Only non-detail query columns are read from the main model. "id" is always added because
        // the detail branch joins on it.
        for (Column column : createColumnParam.getColumns().values()) {

            if (!column.isDetail()
                    && column.isQueryField()
            ) {
                mainQueryParam.getSelectFieldKeys().add(column.getFieldKey());
            }
        }
        mainQueryParam.getSelectFieldKeys().add("id");

        mainQueryParam.getFilters().addAll(queryParam.getFilters());

        // The page limits main records, not detail rows. When pageLength is null the page size
        // becomes Integer.MAX_VALUE.
        mainQueryParam.setPaper(buildPaper(queryParam.getPageLength(), queryParam.getCurPage()));
        //筛选字段


        Pair<List<QFilter>, List<QFilter>> headFilterList = spiltFilter(createColumnParam, param.getFilter().getHeadFilters());
        if (headFilterList.p1 != null) {
            mainQueryParam.getFilters().addAll(headFilterList.p1);
        }

        DataSet dstDataSet;


        // Without a detail model the result is built from main-model rows alone.
        if (reportType.getDetailModelTypeEnum() == null) {
            dstDataSet = CheckDBServiceHelper.queryDataSet(mainQueryParam);
            dstDataSet = dstDataSet.join(dstDataSet)
                    .on("id", "id")
                    .select(mainQueryParam.getSelectFieldKeys().toArray(new String[0]), new String[0])
                    .finish();
        } else {
            // A first, id-only pass applies the same filters and page as the full main query. This
            // fixes which main records are on the page before their details are fetched.
            CheckBizModelQueryParam queryParam1 = new CheckBizModelQueryParam(queryParam.getScenarioPair().p1, reportType.getMianModelTypeEnum());
            queryParam1.setSelectFieldKeys(Sets.newHashSet("id"));
            queryParam1.setFilters(mainQueryParam.getFilters());
            queryParam1.setPaper(mainQueryParam.getPaper());
            List<Object> mainRecordIds = new ArrayList<>(16);
            // Try-with-resources closes the id data set once every id has been copied into
            // mainRecordIds.
            try (DataSet ds = CheckDBServiceHelper.queryDataSet(queryParam1)
            ) {
                ds
                        .forEachRemaining(row -> mainRecordIds.add(row.get("id")));
            }
            Set<String> detailSelectProperties = new LinkedHashSet<>(16);
            createColumnParam.getColumns().values().stream()
                    .filter(column -> column.isDetail() && column.isQueryField())
                    .forEach(column -> detailSelectProperties.add(column.getFieldKey()));
            // "mainrecord" links a detail row to its main record and is the join key below. "id"
            // keeps the detail row's own key.
            detailSelectProperties.add("mainrecord");
            detailSelectProperties.add("id");


            CheckBizModelQueryParam detailQueryParam;
            detailQueryParam = new CheckBizModelQueryParam(queryParam.getScenarioPair().p1, reportType.getDetailModelTypeEnum());
            detailQueryParam.getSelectFieldKeys().addAll(detailSelectProperties);
            // Only detail-side header filters reach the detail query. It has no pager, so every
            // detail row of the selected main records is returned.
            if (headFilterList.p2 != null) {
                detailQueryParam.getFilters().addAll(headFilterList.p2);
            }

            DataSet dataSet1 = CheckDBServiceHelper.batchQueryDetailDataSet("mainrecord", mainRecordIds, detailQueryParam);


            // Each detail row is joined to its main record on mainrecord = id. Detail fields are
            // aliased through Column.buildPropertyKey(s, true), and main fields keep their own
            // keys.
            dstDataSet = dataSet1.join(CheckDBServiceHelper.queryDataSet(mainQueryParam))
                    .on("mainrecord", "id")
                    .select(
                            detailSelectProperties.stream()
                                    .map(s -> s + " as " + Column.buildPropertyKey(s, true)).toArray(String[]::new),
                            mainQueryParam.getSelectFieldKeys().toArray(new String[0])).finish();
        }

        //排序
        if (!StringUtils.isBlank(param.getSortInfo())) {
            // Sort info from the report takes precedence over the query's own orderBy. Keys are
            // comma separated, and the "detail_" prefix is rewritten to "detail.", so
            // "detail_amount desc" becomes "detail.amount desc".
            dstDataSet = dstDataSet.orderBy(param.getSortInfo().replace("detail_", "detail.").split(","));
        } else if (!StringUtils.isBlank(queryParam.getOrderBy()))
            dstDataSet = dstDataSet.orderBy(queryParam.getOrderBy().replace("detail_", "detail.").split(","));


        // Columns that were not queried are still added as null fields, so every column declared
        // in createColumnParam exists in the result. A detail column gets its key from
        // buildPropertyKey with isDetail true.
        for (Column column : createColumnParam.getColumns().values()) {
            if (!column.isQueryField()) {
                //补充相关的字段
                dstDataSet = dstDataSet.addNullField(Column.buildPropertyKey(column.getFieldKey(), column.isDetail()));
            }

        }

        return dstDataSet;
    }

    private static boolean isRightQuery(ReportQueryParam param) {
        // Only the presence of the "isVerifyQuery" key is checked, not its value. "queryParam"
        // must be non-null.
        return param != null && param.getCustomParam().containsKey("isVerifyQuery") && param.getCustomParam().get("queryParam") != null;

    }

    private static BizDataModelRequest.Pager buildPaper(Integer pageLength, Integer curPage) {

        // Page numbers below 1 are raised to 1. For example, curPage 0 with pageLength 20 asks for
        // page 1 of 20 rows.
        return new BizDataModelRequest.Pager(pageLength == null ? Integer.MAX_VALUE : pageLength, Math.max(curPage, 1));
    }


    /**
     * The first element is what delDetailColumnQFilter returns and is used on the main query. The
     * second is what getDetailColumnQFilter returns and is used on the detail query. Both are
     * computed from the same header filter list.
     */
    private static Pair<List<QFilter>, List<QFilter>> spiltFilter(CheckCreateColumnParam createColumnParam, List<QFilter> filters) {

        return Pair.onePair(CheckCreateColumnHelper.delDetailColumnQFilter(createColumnParam, filters),
                CheckCreateColumnHelper.getDetailColumnQFilter(filters, createColumnParam::getColumn));

    }

}
