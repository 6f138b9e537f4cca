/*
 * Builds select-list maps for an entity by creating an empty object of it and walking its property
 * metadata. getAllProperties flattens entry collections into dotted paths, while
 * getAliasToProperty covers only the top-level properties. Both name each column as "f" plus the
 * property name, and the LinkedHashMap keeps metadata order.
 */
package kd.epm.epdm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Property lists of entities, as select lists of the ORM.
 */
public class MetadataUtil {

    private MetadataUtil() {
    }

    /**
     * @return property -> column alias of the entity; entry properties as "entry.property", referenced
     *         entry properties as "entry.property_id"
     */
    public static Map<String, String> getAllProperties(String entity) {
        Map<String, String> map = new LinkedHashMap<>(64);
        // A fresh object is created so each property's runtime value can be inspected; entry
        // properties come back as collections, which is how they are told apart.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            String name = prop.getName();
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (IDataEntityProperty sub : ((DynamicObjectCollection) value).getDynamicObjectType().getProperties()) {
                    // A reference is recognised only by its property class's simple name
                    // containing "Basedata"; such paths get "_id" so the select reads the
                    // referenced id.
                    boolean ref = sub.getClass().getSimpleName().contains("Basedata");
                    // The alias leaves out the entry name, e.g. property "qty" of entry "items"
                    // maps "items.qty" to "fqty", so same-named properties of different entries
                    // share one alias while their keys stay distinct.
                    map.put(name + "." + sub.getName() + (ref ? "_id" : ""), "f" + sub.getName());
                }
            } else {
                map.put(name, "f" + name);
            }
        }
        return map;
    }

    /**
     * @return column alias -> property of the entity's own properties
     */
    public static Map<String, IDataEntityProperty> getAliasToProperty(String entity) {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>(64);
        for (IDataEntityProperty prop : BusinessDataServiceHelper.newDynamicObject(entity).getDataEntityType()
                .getProperties()) {
            // Entry collections are listed here as single properties; their inner properties are
            // not included.
            map.put("f" + prop.getName(), prop);
        }
        return map;
    }
}
