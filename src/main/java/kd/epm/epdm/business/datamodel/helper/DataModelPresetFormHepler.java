/*
 * After data models are imported or refreshed, records on each epdm_dm resource whether the
 * physical table of its main model exists. Both entry points build the list of resource ids and a
 * resource-to-main-id map, then share markTables to look up the tables and save the flag.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Follow-up of imported data models: their resources record whether the physical table of the main model exists.
 */
public class DataModelPresetFormHepler {

    private DataModelPresetFormHepler() {
    }

    /**
     * Marks the data-model resources of the imported main models with the state of their tables.
     */
    public static void initImportDataModel(Set<Long> mainIds) {
        // Null or empty input returns at once, without loading or saving.
        if (mainIds == null || mainIds.isEmpty()) {
            return;
        }
        List<Long> resIds = new ArrayList<>();
        Map<Long, Long> toMain = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("epdm_datamodel", "id,datamodel",
                new QFilter[] { new QFilter("id", "in", mainIds) })) {
            resIds.add(row.getLong("datamodel"));
            toMain.put(row.getLong("datamodel"), row.getLong("id"));
        }
        markTables(resIds, toMain);
    }

    /**
     * Refreshes the table state of one preset data model.
     */
    public static void updateTableModel(Long dataModelId) {
        List<Long> ids = Collections.singletonList(dataModelId);
        // The main id map comes from DataModelPresetHelper, so an id without a main model is
        // marked as having no table.
        markTables(ids, DataModelPresetHelper.getDataModelMainIdMap(ids));
    }

    private static void markTables(List<Long> resIds, Map<Long, Long> toMain) {
        Map<Long, Boolean> exists = DataModelPresetHelper.getDataModelTableExistMap(resIds, toMain);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject res : BusinessDataServiceHelper.load(resIds.toArray(),
                MetadataServiceHelper.getDataEntityType("epdm_dm"))) {
            // A resource missing from the map counts as false, so tableexists is always set to
            // true or false, never null.
            res.set("tableexists", Boolean.TRUE.equals(exists.get(res.getLong("id"))));
            rows.add(res);
        }
        // Nothing is saved when no resource was loaded.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
