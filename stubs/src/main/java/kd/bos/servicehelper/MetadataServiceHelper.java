// Host stand-in: metadata service (entity types).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class MetadataServiceHelper {
    /** The entity type; an entity with neither metadata nor stored rows does not exist (as the platform, throws). */
    public static MainEntityType getDataEntityType(String entity) {
        if (entity != null && entity.matches("\\d+") && Store.tableExists("t_bos_entityobject")) {
            // an entity object's id stands for the entity number it describes
            DynamicObject eo = Store.load("bos_entityobject", Long.valueOf(entity));
            entity = eo == null ? entity : eo.getString("number");
        }
        if (Metadata.entityType(entity) == null && !Store.tableExists("t_" + entity)) {
            throw new KDBizException("entity not found: " + entity);
        }
        return Store.type(entity);
    }
}
