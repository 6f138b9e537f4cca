/*
 * Rebinds basedata properties of a member-mapping entity type at runtime to whichever
 * business-model or extension-model entity exists, through one shared instance. Both methods
 * change the passed metadata in place.
 */
package kd.epm.epdm.business.di.membermap;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.epm.epdm.common.util.IDataModelUtils;

/**
 * Points member-mapping basedata fields at the business-model entities that exist.
 */
public class DIMemberMapHelper {
    private static final DIMemberMapHelper INSTANCE = new DIMemberMapHelper();
    /**
     * The order is the priority: eb_businessmodel wins when both entities exist.
     */
    private static final String[] BIZMODEL_ENTITIES = {"eb_businessmodel", "emr_bizmodel"};

    public static DIMemberMapHelper get() {
        return INSTANCE;
    }

    /**
     * Rebinds the basedata property to the first business-model entity that exists.
     */
    public void setBizmodelBasedata(MainEntityType entityType, String propertyKey) {
        for (String entity : BIZMODEL_ENTITIES) {
            if (IDataModelUtils.entryExists(entity)) {
                // The property must be a BasedataProp, or the cast throws. Base entity id and
                // complex type are set together, so the field points at one entity.
                BasedataProp prop = (BasedataProp) entityType.getProperty(propertyKey);
                prop.setBaseEntityId(entity);
                prop.setComplexType(EntityMetadataCache.getDataEntityType(entity));
                // Stops after the first match; when no entity exists, the property stays as it
                // was.
                return;
            }
        }
    }

    /**
     * Rebinds the basedata property to the extension-model entity of the consolidation app, when it exists.
     */
    public void setExtmodelBasedata(MainEntityType entityType, String propertyKey) {
        if (IDataModelUtils.entryExists("bcm_extendsmodel")) {
            BasedataProp prop = (BasedataProp) entityType.getProperty(propertyKey);
            prop.setBaseEntityId("bcm_extendsmodel");
            prop.setComplexType(EntityMetadataCache.getDataEntityType("bcm_extendsmodel"));
        }
    }
}
