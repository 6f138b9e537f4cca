// Host stand-in: metadata service (entity types).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }
}
