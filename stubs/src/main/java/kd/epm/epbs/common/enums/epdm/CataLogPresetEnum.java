// Stand-in for the maker's shared library: the preset catalogs of the data models.
package kd.epm.epbs.common.enums.epdm;

import java.util.LinkedHashSet;
import java.util.Set;
import kd.bos.orm.query.QFilter;

public enum CataLogPresetEnum {
    EPM_MDDENTITY(101L, "EPM_MDDENTITY", true),
    EPM_BUSINESS(102L, "EPM_BUSINESS", false),
    EPM_CM(103L, "EPM_CM", false),
    EPM_BGMD(104L, "EPM_BGMD", false),
    EPM_RPT(105L, "EPM_RPT", false);

    private final Long id;
    private final String number;
    private final boolean hidden;

    CataLogPresetEnum(Long id, String number, boolean hidden) {
        this.id = id;
        this.number = number;
        this.hidden = hidden;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** Long number under the EPM root catalog. */
    public String getLongNumber() {
        return "EPM!" + number;
    }

    public static Set<String> allNumbers() {
        Set<String> numbers = new LinkedHashSet<>();
        for (CataLogPresetEnum e : values()) {
            numbers.add(e.number);
        }
        return numbers;
    }

    /** Leaves out the catalogs reserved by the system. */
    public static QFilter hideCatalogFilter() {
        return new QFilter("number", "not in", hiddenNumbers());
    }

    /** Leaves out the models of the catalogs reserved by the system. */
    public static QFilter hideModelFilter() {
        return new QFilter("catalog.number", "not in", hiddenNumbers());
    }

    private static Set<String> hiddenNumbers() {
        Set<String> numbers = new LinkedHashSet<>();
        for (CataLogPresetEnum e : values()) {
            if (e.hidden) {
                numbers.add(e.number);
            }
        }
        return numbers;
    }

    public static CataLogPresetEnum getByLongNumber(String longNumber) {
        for (CataLogPresetEnum e : values()) {
            if (e.getLongNumber().equals(longNumber)) {
                return e;
            }
        }
        return null;
    }
}
