// Stand-in for the maker's shared library: services of the other apps, answered from the store.
package kd.epm.epbs.business.mservice;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

public final class AppBizServiceHelper {

    private AppBizServiceHelper() {
    }

    public static AppBizService proxy(AppTypeEnum app) {
        return new AppBizService(app);
    }

    /** The dimension and member services of an app: dimensions are epm_dimension rows, members epml_dimmember rows. */
    public static final class AppBizService {

        private final AppTypeEnum app;

        AppBizService(AppTypeEnum app) {
            this.app = app;
        }

        public AppTypeEnum getApp() {
            return app;
        }

        /** id -> {number, name} of every dimension of the model. */
        public EpbsOperationResult<Map<Long, Map<String, Object>>> getAllDimenNumberByModel(Long modelId, long option) {
            Map<Long, Map<String, Object>> map = new LinkedHashMap<>();
            for (DynamicObject dim : Store.query("epm_dimension", new QFilter("model", "=", modelId))) {
                map.put(dim.getLong("id"), values(dim));
            }
            return EpbsOperationResult.ok(map);
        }

        /** id -> {number, name} of the given members of a dimension. */
        public EpbsOperationResult<Map<Long, Map<String, Object>>> findMembersById(Long modelId, long option,
                String dimNumber, boolean asMember, Set<Long> ids) {
            Map<Long, Map<String, Object>> map = new LinkedHashMap<>();
            for (DynamicObject m : Store.query("epml_dimmember", new QFilter("model", "=", modelId),
                    new QFilter("dimension", "=", dimNumber), new QFilter("id", "in", ids))) {
                map.put(m.getLong("id"), values(m));
            }
            return EpbsOperationResult.ok(map);
        }

        private static Map<String, Object> values(DynamicObject row) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("id", row.getLong("id"));
            v.put("number", row.getString("number"));
            v.put("name", row.getString("name"));
            return v;
        }
    }
}
