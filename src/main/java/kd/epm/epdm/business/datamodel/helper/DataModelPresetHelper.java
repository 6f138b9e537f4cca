/*
 * Maps data-model resources to their main models and answers questions about them: whether each
 * main model's table exists and what it is called. It also builds list filter columns from a
 * user's saved field choices and list F7 parameters for reference values. The map from resource id
 * to main id is built first and then passed to the table and name lookups, which query the
 * main-model form once for all ids.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.form.EpdmDatamodelTableEnum;

/**
 * Links between data-model resources and their EPM main models.
 */
public class DataModelPresetHelper {

    /**
     * @return data-model (resource) id -> main model id, for the ids that have a main model
     */
    public static Map<Long, Long> getDataModelMainIdMap(Collection<Long> dataModelIds) {
        return DataModelHelper.getDataModelMainIdMap(new ArrayList<>(dataModelIds));
    }

    /**
     * @return data-model resource id -> main model id (the id ETL tasks keep as datamodesrc/datamodetar)
     */
    public static Map<Long, Long> getDataModelResMainIdMap(Collection<Long> dataModelIds) {
        // Gives the same map as getDataModelMainIdMap.
        return getDataModelMainIdMap(dataModelIds);
    }

    /**
     * @return data-model id -> whether the physical table of its main model exists (false without one)
     */
    public static Map<Long, Boolean> getDataModelTableExistMap(List<Long> ids, Map<Long, Long> toMain) {
        Map<Long, Boolean> map = new HashMap<>(ids.size());
        Map<Long, String> tables = new HashMap<>();
        // With an empty map, no query runs and every id comes out false.
        if (!toMain.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(EpdmDatamodelTableEnum.getFormId(), "id,tablename",
                    new QFilter[]{new QFilter("id", "in", toMain.values())})) {
                tables.put(row.getLong("id"), row.getString("tablename"));
            }
        }
        for (Long id : ids) {
            String table = tables.get(toMain.get(id));
            // False when the id has no main model, the main row has no table name, or the name is
            // empty. Otherwise the result is whether the table itself exists.
            map.put(id, table != null && !table.isEmpty() && IntegratedModeUtils.tableExists(table));
        }
        return map;
    }

    /**
     * @return data-model id -> name of its main model
     */
    public static Map<Long, String> getDataModelNameMap(Map<Long, Long> toMain) {
        Map<Long, String> map = new HashMap<>(toMain.size());
        // Returns an empty map at once, so no query runs for an empty input.
        if (toMain.isEmpty()) {
            return map;
        }
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(EpdmDatamodelTableEnum.getFormId(), "id,name",
                new QFilter[]{new QFilter("id", "in", toMain.values())})) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        // An id whose main model row is not found maps to null.
        toMain.forEach((id, mainId) -> map.put(id, names.get(mainId)));
        return map;
    }

    /**
     * Adds a filter column per field the user chose for the preset model's list (epdm_dm_usersetting).
     */
    public static void userSettingToFilterColumn(DataModelPresetEnum preset,
            Consumer<FilterColumn> consumer) {
        // Filters on the preset's id and the current user; rows come in seq order, so the columns
        // are added in the order the user set.
        for (DynamicObject row : QueryServiceHelper.query("epdm_dm_usersetting", "field", new QFilter[]{
                new QFilter("datamodel", "=", preset.getId()),
                new QFilter("user", "=", RequestContext.get().getCurrUserId())}, "seq")) {
            consumer.accept(new FilterColumn(row.getString("field")));
        }
    }

    /**
     * The F7 of a parameter's referenced values, which its caller makes multi-select: rows of the entity
     * (Entityobject), assistant data of the group (Assistantdata, by group id) or the enum (Enum, by number); the
     * customizer adds filters.
     */
    public static ListShowParameter showRefValueF7(IFormView view, String value, String refType,
            Consumer<ListShowParameter> customizer) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        // Assistant data is filtered by group, with the value converted to a long id, and enums
        // are filtered by number. Any other ref type takes the value itself as the form id of the
        // listed entity.
        if ("Assistantdata".equals(refType)) {
            p.setBillFormId("bos_assistantdata_detail");
            p.getListFilterParameter().getQFilters().add(new QFilter("group", "=", D.l(value)));
        } else if ("Enum".equals(refType)) {
            p.setBillFormId(DataModelRefHelper.ENUM_ENTITY);
            p.getListFilterParameter().getQFilters().add(new QFilter("number", "=", value));
        } else {
            p.setBillFormId(value);
        }
        // The customizer runs last, so it can override any setting made above.
        if (customizer != null) {
            customizer.accept(p);
        }
        return p;
    }
}
