// Stand-in for the maker's shared library: metadata look-ups.
package kd.epm.epbs.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class CommonServiceHelper {

    private CommonServiceHelper() {
    }

    /** The field of the bill that references the base entity; null when it has none. */
    public static String getRefField(String baseEntity, String billEntity) {
        for (IDataEntityProperty p : MetadataServiceHelper.getDataEntityType(billEntity).getProperties()) {
            if (p instanceof BasedataProp && baseEntity.equals(((BasedataProp) p).getBaseEntityId())) {
                return p.getName();
            }
        }
        return null;
    }
}
