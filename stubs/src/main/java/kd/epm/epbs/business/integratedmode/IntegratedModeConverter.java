// Stand-in for the maker's shared library: output names of integrated-model fields.
package kd.epm.epbs.business.integratedmode;

import java.util.Map;
import kd.epm.epbs.common.integratedmode.TableField;

public final class IntegratedModeConverter {

    private IntegratedModeConverter() {
    }

    /** The renamed output of a field: the node's rename, else the field's own rename, else its number. */
    public static String getRenameMapOutputNumber(TableField field, String uniqueName, Map<String, String> renames) {
        if (renames != null && renames.get(uniqueName) != null) {
            return renames.get(uniqueName);
        }
        return field.getRename() != null && !field.getRename().isEmpty() ? field.getRename() : field.getNumber();
    }
}
