// Stand-in for the maker's shared library: the preset data models (voucher, balance, cash flow, ...).
package kd.epm.epbs.common.enums.epdm;

public enum DataModelPresetEnum {
    T_EPM_VOUCHER(1001L, "t_epm_voucher", "epdm_voucher", 2001L),
    T_EPM_BALANCE(1002L, "t_epm_balance", "epdm_balance", 2002L),
    T_EPM_CASHFLOW(1003L, "t_epm_cashflow", "epdm_cashflow", 2003L),
    T_BCM_MDDATA(1004L, "t_bcm_mddata", null, null);

    private final Long id;
    private final String table;
    private final String entity;
    private final Long refEntityId;

    DataModelPresetEnum(Long id, String table, String entity, Long refEntityId) {
        this.id = id;
        this.table = table;
        this.entity = entity;
        this.refEntityId = refEntityId;
    }

    /** The id of the preset data model row (epdm_dm). */
    public Long getId() {
        return id;
    }

    /** The form that shows the preset's rows; null when it has none. */
    public String getEntity() {
        return entity;
    }

    public Long getRefEntityId() {
        return refEntityId;
    }

    public static DataModelPresetEnum getDataModelPreset(Long id) {
        for (DataModelPresetEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }

    /** The preset of a table in the business catalog; null if the table is no preset's. */
    public static DataModelPresetEnum getDataModelPreset(String table, String catalogNumber) {
        if (!CataLogPresetEnum.EPM_BUSINESS.getNumber().equals(catalogNumber)) {
            return null;
        }
        for (DataModelPresetEnum e : values()) {
            if (e.table.equalsIgnoreCase(table)) {
                return e;
            }
        }
        return null;
    }
}
