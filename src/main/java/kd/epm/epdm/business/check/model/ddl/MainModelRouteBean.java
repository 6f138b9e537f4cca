/*
 * Immutable route of one scenario model, plus a lookup of the id that the ETL task records for its
 * data model.
 */
package kd.epm.epdm.business.check.model.ddl;

import java.util.Collections;

import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;

/**
 * Route of one model of a check scenario.
 */
public class MainModelRouteBean implements IFormRouteBean {
    /**
     * Shared fallback that SceneRouteBean returns for an absent model; callers compare against it
     * by identity, so it must stay a single instance.
     */
    public static final MainModelRouteBean EMPTYROUTE = new MainModelRouteBean(null, null, 0L);
    private final String formNum;
    private final String table;
    private final Long dataModelId;

    public MainModelRouteBean(String formNum, String table, Long dataModelId) {
        this.formNum = formNum;
        this.table = table;
        this.dataModelId = dataModelId;
    }

    @Override
    public String getFormNum() {
        return formNum;
    }

    @Override
    public String getTable() {
        return table;
    }

    @Override
    public Long getDataModelId() {
        return dataModelId;
    }

    /**
     * The id the ETL tasks keep for this model (datamodesrc / datamodetar).
     */
    public Long getIscDataModelId() {
        // Looks this model's id up in the preset map; a missing entry gives 0, otherwise the
        // value's text is parsed, so a non-numeric value throws NumberFormatException.
        Object id = DataModelPresetHelper.getDataModelResMainIdMap(Collections.singleton(dataModelId)).get(dataModelId);
        return id == null ? 0L : Long.valueOf(id.toString());
    }
}
