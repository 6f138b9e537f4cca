// Stand-in for the maker's shared library: data-integration constants and the database links they name.
package kd.epm.epbs.common.constant.epdm;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.DBTypeEnum;

public final class EPDMConstant {

    /** The preset catalog of the report-modelling app. */
    public static final long EMR_CATALOG_ID = 106L;

    private static final String LINK = "isc_database_link";
    private static final String CLICKHOUSE = "KD_ClickHouse";

    private EPDMConstant() {
    }

    /** The link of the own database (database_type SELF); null when none is kept. */
    public static DynamicObject getSelfLink(boolean withEntries) {
        List<DynamicObject> rows = Store.query(LINK, new QFilter("database_type", "=", DBTypeEnum.SELF.name()));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean isClickHouse(DynamicObject link) {
        return link != null && CLICKHOUSE.equalsIgnoreCase(link.getString("database_type"));
    }

    /** The number of the first ClickHouse link; null when none is kept. */
    public static String getClickHouseLinkNoCheck() {
        List<DynamicObject> rows = Store.query(LINK, new QFilter("database_type", "=", CLICKHOUSE));
        return rows.isEmpty() ? null : rows.get(0).getString("number");
    }

    public static boolean isClickHouseByPreset(Long presetId) {
        return getClickHouseLinkNoCheck() != null;
    }

    public static String getDWRoute() {
        return "epm.dw";
    }

    public static int getQueryMaxSize() {
        return 10000;
    }
}
