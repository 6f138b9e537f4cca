/*
 * Maps database and data-model type names onto the small set of field types that integration
 * entities use.
 */
package kd.epm.epdm.business.datamodel.util;

import java.util.Locale;

/**
 * Type conversion of data-model fields to integration entity fields.
 */
public class ImportMetaToIscxResourceUtil {

    /**
     * Static only; no instances.
     */
    private ImportMetaToIscxResourceUtil() {
    }

    /**
     * @return the entity field type of a data-model data type (e.g. "varchar(50)" -> "string")
     */
    public static String getEntityFieldType(String dataType) {
        // A missing type becomes text.
        if (dataType == null) {
            return "string";
        }
        String t = dataType.toLowerCase(Locale.ROOT);
        // The length or precision suffix is cut off, so "decimal(19,6)" maps as "decimal". p > 0
        // keeps a value that starts with "(" whole.
        int p = t.indexOf('(');
        t = p > 0 ? t.substring(0, p) : t;
        switch (t) {
            case "int":
            case "integer":
            case "smallint":
                return "int";
            case "long":
            case "bigint":
                return "long";
            case "decimal":
            case "numeric":
            case "number":
            case "double":
            case "float":
                return "decimal";
            case "date":
            case "datetime":
            case "timestamp":
                return "datetime";
            case "boolean":
            case "bool":
                return "boolean";
            // Any other name, such as varchar, char or text, becomes "string".
            default:
                return "string";
        }
    }
}
