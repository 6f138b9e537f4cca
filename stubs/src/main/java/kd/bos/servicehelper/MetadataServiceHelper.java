// Host stand-in: metadata service (entity types).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class MetadataServiceHelper {
    /** The entity type; an entity with neither metadata nor stored rows does not exist (as the platform, throws). */
    public static MainEntityType getDataEntityType(String entity) {
        if (entity != null && entity.matches("\\d+") && Store.tableExists("t_bos_entityobject")) {
            // an entity object's id stands for the entity number it describes
            kd.bos.dataentity.entity.DynamicObject eo = Store.load("bos_entityobject", Long.valueOf(entity));
            entity = eo == null ? entity : eo.getString("number");
        }
        if (kd.bos.host.Metadata.entityType(entity) == null && !Store.tableExists("t_" + entity)) {
            throw new kd.bos.exception.KDBizException("entity not found: " + entity);
        }
        return Store.type(entity);
    }
}
