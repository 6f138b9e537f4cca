/*
 * Describes a host entity as a table with a field tree. get loads the entity type and makes one
 * node per top-level property. Node ids are numbered from one shared counter, so they stay unique
 * across levels. Reference properties get three child nodes: id, number and name. Each data type
 * is inferred from the property's class name.
 */
package kd.epm.epdm.business.datamodel.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Table descriptions of host entities.
 */
public class EntityUtil {

    /**
     * Static only; no instances.
     */
    private EntityUtil() {
    }

    /**
     * @return {name, number, table_name, fields: [{id, pid, field, label, data_type, fields?}]} of the entity, or {error_stack} when it is unknown
     */
    public static Map<String, Object> get(String entityNumber) {
        Map<String, Object> info = new HashMap<>(8);
        MainEntityType type;
        // For an unknown entity number, the exception is stored under error_stack and the map
        // returns early with no other keys.
        try {
            type = MetadataServiceHelper.getDataEntityType(entityNumber);
        } catch (RuntimeException e) {
            info.put("error_stack", e);
            return info;
        }
        // Falls back to the entity number when there is no display name; the same rule applies to
        // each property's label.
        info.put("name", type.getDisplayName() == null ? entityNumber : type.getDisplayName().getLocaleValue());
        info.put("number", entityNumber);
        // The entity alias is taken as its table name.
        info.put("table_name", type.getAlias());
        List<Map<String, Object>> fields = new ArrayList<>();
        // Ids count across both levels. For example, properties [a, ref b, c] give a=1, b=2, b's
        // children 3, 4 and 5 with pid 2, then c=6.
        long id = 0;
        for (IDataEntityProperty prop : type.getProperties()) {
            Map<String, Object> f = field(++id, 0L, prop.getName(),
                    prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue(), dataType(prop));
            // Only REF nodes get children. ENTRIES properties stay leaf nodes without a field
            // list.
            if ("REF".equals(f.get("data_type"))) {
                long pid = id;
                List<Map<String, Object>> children = new ArrayList<>();
                children.add(field(++id, pid, "id", "ID", "long"));
                children.get(0).put("is_primary_key", true);
                children.add(field(++id, pid, "number", "编码", "string"));
                children.get(1).put("is_number", true);
                children.add(field(++id, pid, "name", "名称", "string"));
                f.put("fields", children);
                // Overrides the leaf default set in field so the tree can expand this node.
                f.put("isLeaf", false);
            }
            fields.add(f);
        }
        info.put("fields", fields);
        return info;
    }

    /** A field node; a referenced field gets id (is_primary_key), number (is_number) and name children. */
    private static Map<String, Object> field(long id, long pid, String field, String label, String dataType) {
        Map<String, Object> f = new HashMap<>(8);
        f.put("id", id);
        f.put("pid", pid);
        f.put("field", field);
        f.put("label", label);
        f.put("data_type", dataType);
        f.put("isLeaf", true);
        return f;
    }

    private static String dataType(IDataEntityProperty prop) {
        // Substrings of the simple class name are tested in order and the first match wins. For
        // example, a name containing both "Basedata" and "Long" gives "REF".
        String cls = prop.getClass().getSimpleName();
        if (cls.contains("Basedata")) {
            return "REF";
        } else if (cls.contains("Entry")) {
            return "ENTRIES";
        } else if (cls.contains("Decimal")) {
            return "decimal";
        } else if (cls.contains("Long") || cls.contains("BigInt")) {
            return "long";
        } else if (cls.contains("Integer")) {
            return "int";
        } else if (cls.contains("Date")) {
            return "datetime";
        } else if (cls.contains("Boolean")) {
            return "boolean";
        } else if (cls.contains("MuliLang")) {
            return "ml_string";
        }
        // Any class that matches none of the names above is treated as text.
        return "string";
    }
}
