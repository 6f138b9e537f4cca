/*
 * Keeps the unsaved query schemes of open pages and the small lookups around them. A static
 * ConcurrentHashMap keyed by page id holds each page's temporary scheme. putAnalysisCache stores
 * it, getDefault and getAnalysisDy (with an id of 0 or below) read it back, and rmAnalysisCache
 * and removeEpbsCache drop it; stored schemes are loaded from the database instead. The rest
 * counts a scheme's rows through QueryResultHelper, rebuilds the result list's filter from the
 * page cache and builds the scheme selector filter. It also writes operation logs, copies a
 * field-selector result into an entry row and checks that a filter compare suits a field's type.
 */
package kd.epm.epdm.business.analytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epdm.common.enums.form.EpdmAnalysisEnum;

/**
 * Query analysis schemes: the temporary scheme of each page (cached by page id), loading, counting
 * the rows of a scheme's model and the operation log.
 */
public final class QueryDesignerControlHelper {

    /**
     * Shared by every page and user in the process. An entry stays until rmAnalysisCache or
     * removeEpbsCache drops it.
     */
    private static final Map<String, DynamicObject> CACHE = new ConcurrentHashMap<>();

    private QueryDesignerControlHelper() {
    }

    public static void rmAnalysisCache(String pageId) {
        CACHE.remove(pageId);
    }

    public static void putAnalysisCache(DynamicObject analysis, String pageId) {
        CACHE.put(pageId, analysis);
    }

    /** Drops the temporary schemes built on a model. */
    public static void removeEpbsCache(Long modelId) {
        // The null check runs first, so a null model id removes nothing instead of throwing when
        // the Long is unboxed for the comparison.
        CACHE.values().removeIf(dy -> modelId != null && modelId == dy.getLong(EpdmAnalysisEnum.model_id.s()));
    }

    /** The page's temporary scheme, if any. */
    public static DynamicObject getDefault(IFormView view, String pageId) {
        return CACHE.get(pageId);
    }

    /** A stored scheme, or for id 0 the page's temporary scheme. */
    public static DynamicObject getAnalysisDy(long pkId, String pageId) {
        // Any id of 0 or below reads the cache, not only 0. A page with no cached scheme gives
        // null.
        if (pkId <= 0) {
            return CACHE.get(pageId);
        }
        return BusinessDataServiceHelper.loadSingle(EpdmAnalysisEnum.getFormId(), new QFilter("id", "=", pkId).toArray());
    }

    /** A new unsaved scheme over every field of a model, numbered with the user id. */
    public static DynamicObject createTempAnalysis(Long modelId, String name) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(EpdmAnalysisEnum.getFormId());
        // Id 0 is what getAnalysisDy treats as the temporary scheme. Status 1 keeps the scheme out
        // of listFilter, which offers only status 2.
        dy.set(EpdmAnalysisEnum.id.s(), 0L);
        dy.set(EpdmAnalysisEnum.number.s(), String.valueOf(UserUtils.getUserId()));
        dy.set(EpdmAnalysisEnum.name.s(), name);
        dy.set(EpdmAnalysisEnum.model_id.s(), modelId);
        dy.set(EpdmAnalysisEnum.status.s(), "1");
        return dy;
    }

    /** Number of rows of the scheme's model. */
    public static int count(DynamicObject analysis, Object unused, List<QFilter> filters) {
        // Counting reads every row up to Integer.MAX_VALUE and takes the list size, so the cost
        // grows with the table. A null scheme counts as 0.
        return analysis == null ? 0 : QueryResultHelper.queryRows(analysis, filters, Integer.MAX_VALUE).size();
    }

    /** Filters set on the result list of the page. */
    public static List<QFilter> getListQFilters(IPageCache pageCache) {
        String filter = pageCache.get("listQFilter");
        // The cache holds one filter as a string, rebuilt with QFilter.of. The result is a new
        // mutable list in both cases, so callers may add their own filters to it.
        return filter == null ? new ArrayList<>(0) : new ArrayList<>(Collections.singletonList(QFilter.of(filter)));
    }

    /** Filter of the scheme F7: saved schemes of existing models. */
    public static Collection<QFilter> listFilter() {
        List<Long> ids = new ArrayList<>();
        // Collects the ids of all data models, so a scheme whose model was deleted is not offered.
        // With no models, the in-filter gets an empty list.
        QueryServiceHelper.query("epdm_dm", "id", null).forEach(dm -> ids.add(dm.getLong("id")));
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter(EpdmAnalysisEnum.status.s(), "=", "2"));
        filters.add(new QFilter(EpdmAnalysisEnum.model_id.s(), "in", ids));
        return filters;
    }

    public static void writeLog(IFormView view, IDataModel model, OpCodeInfo opCode, MultiLangEnumBridge desc) {
        OperationLogUtil.writeLog(view.getFormShowParameter().getAppId(), model.getDataEntityType().getName(), opCode,
                desc, 0L);
    }

    /**
     * Writes the first field chosen in the field selector into the entry row of its customData "$row"; the entry is
     * the callback id, the mapping is entry column -> returned key.
     */
    @SuppressWarnings("unchecked")
    public static void fieldsFullCallBack(IDataModel model, IFormView view, ClosedCallBackEvent event,
            Map<String, String> mapping) {
        Object data = event.getReturnData();
        if (!(data instanceof List) || ((List<?>) data).isEmpty()) {
            return;
        }
        // Only the first selected field is used. customData.$row picks the entry row and defaults
        // to row 0 when customData is not a map.
        Map<String, Object> field = (Map<String, Object>) ((List<?>) data).get(0);
        Object custom = field.get("customData");
        int row = custom instanceof Map ? D.i(((Map<String, Object>) custom).get("$row")) : 0;
        for (Map.Entry<String, String> e : mapping.entrySet()) {
            // For example, the mapping {fieldname -> name} sets the column fieldname of that row
            // to the returned "name" value.
            model.setValue(e.getKey(), field.get(e.getValue()), row);
        }
        // The callback's action id doubles as the key of the entry control to refresh.
        view.updateView(event.getActionId());
    }

    /**
     * @throws KDBizException when the compare (its name: =, like, in, ...) does not fit the data type of the field
     */
    public static void validityFilterCompare(int row, String field, String compareName, String dataType) {
        String type = dataType == null ? "" : dataType.toLowerCase(Locale.ROOT);
        // A null or empty type counts as text, so "like" is allowed for it.
        boolean text = type.isEmpty() || type.contains("char") || type.contains("text") || type.contains("string");
        boolean bool = type.startsWith("bool");
        boolean ok = !"like".equals(compareName) || text;
        // && binds tighter than ||, so this reads as: starts with ">", or starts with "<" but is
        // not "<>". For a bool field, ">=" and "<" fail while "=" and "<>" pass.
        if (bool && (compareName.startsWith(">") || compareName.startsWith("<") && !"<>".equals(compareName))) {
            ok = false;
        }
        if (!ok) {
            throw new KDBizException(ResManager.loadKDString("第%1$s行字段%2$s的数据类型不支持比较方式%3$s。",
                    "QueryDesignerControlHelper_1", "epm-epml-formplugin", row, field, compareName));
        }
    }
}
