package kd.epm.epdm.business.datamodel.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.common.enums.form.EpdmDatamodelTableEnum;

/**
 * Links between data-model resources and their EPM main models.
 */
public class DataModelPresetHelper {

    /**
     * @return data-model (resource) id -> main model id, for the ids that have a main model
     */
    public static Map<Long, Long> getDataModelMainIdMap(Collection<Long> dataModelIds) {
        Map<Long, Long> map = new HashMap<>(dataModelIds.size());
        if (dataModelIds.isEmpty()) {
            return map;
        }
        for (DynamicObject row : QueryServiceHelper.query(EpdmDatamodelTableEnum.getFormId(), "id,datamodel",
                new QFilter[]{new QFilter(EpdmDatamodelTableEnum.datamodel.s(), "in", dataModelIds)})) {
            map.put(row.getLong("datamodel"), row.getLong("id"));
        }
        return map;
    }

    /**
     * @return data-model resource id -> main model id (the id ETL tasks keep as datamodesrc/datamodetar)
     */
    public static Map<Long, Long> getDataModelResMainIdMap(java.util.Collection<Long> dataModelIds) {
        return getDataModelMainIdMap(new java.util.ArrayList<>(dataModelIds));
    }

    /**
     * @return data-model id -> whether the physical table of its main model exists (false without one)
     */
    public static Map<Long, Boolean> getDataModelTableExistMap(List<Long> ids, Map<Long, Long> toMain) {
        Map<Long, Boolean> map = new HashMap<>(ids.size());
        Map<Long, String> tables = new HashMap<>();
        if (!toMain.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(EpdmDatamodelTableEnum.getFormId(), "id,tablename",
                    new QFilter[]{new QFilter("id", "in", toMain.values())})) {
                tables.put(row.getLong("id"), row.getString("tablename"));
            }
        }
        for (Long id : ids) {
            String table = tables.get(toMain.get(id));
            map.put(id, table != null && !table.isEmpty() && tableExists(table));
        }
        return map;
    }

    /**
     * @return data-model id -> name of its main model
     */
    public static Map<Long, String> getDataModelNameMap(Map<Long, Long> toMain) {
        Map<Long, String> map = new HashMap<>(toMain.size());
        if (toMain.isEmpty()) {
            return map;
        }
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(EpdmDatamodelTableEnum.getFormId(), "id,name",
                new QFilter[]{new QFilter("id", "in", toMain.values())})) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        toMain.forEach((id, mainId) -> map.put(id, names.get(mainId)));
        return map;
    }

    static boolean tableExists(String table) {
        return DB.exitsTable(new DBRoute("epm.dw"), table);
    }
}
