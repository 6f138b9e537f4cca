/*
 * Expands a comma-separated list of measure attributes into the set of money column names, three
 * columns per attribute.
 */
package kd.epm.epdm.formplugin.di;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The execution detail of a data-integration run. */
public final class DIExecuteDetailPlugin {

    private DIExecuteDetailPlugin() {
    }

    /** The money columns of the measure attributes (comma separated): f&lt;attr&gt; and its source/target copies. */
    public static Set<String> getMoneyAttrSet(String moneyAttr) {
        Set<String> set = new HashSet<>();
        // A null list gives an empty set.
        if (moneyAttr != null) {
            for (String a : moneyAttr.split(",")) {
                // Each part is trimmed and lower-cased before the prefix is added, so " Tax" gives
                // ftax, ftax_s and ftax_t.
                String col = "f" + a.trim().toLowerCase(Locale.ROOT);
                set.add(col);
                set.add(col + "_s");
                set.add(col + "_t");
            }
        }
        return set;
    }
}
