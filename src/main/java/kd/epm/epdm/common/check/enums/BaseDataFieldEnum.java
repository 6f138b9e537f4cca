/*
 * Names the field columns of check scenario models. Each has its column name and a localized label
 * built from a resource id in the epm-epdm-common bundle. Labels are shared: every plain metric
 * uses resource BaseDataFieldEnum_10 and every _s metric uses BaseDataFieldEnum_11.
 */
package kd.epm.epdm.common.check.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Fields of the check scenario models: system fields, dimensions and metrics.
 */
public enum BaseDataFieldEnum {
    SYSTEM_FIELD_FGROUPKEY("fgroupkey", "分组键", "BaseDataFieldEnum_0"),
    SYSTEM_FIELD_F_BATCHNO("fbatchno", "批次号", "BaseDataFieldEnum_1"),
    BALANCE_FIELD_FPERIOD("fperiod", "期间", "BaseDataFieldEnum_2"),
    BALANCE_FIELD_FENTITY("fentity", "组织", "BaseDataFieldEnum_3"),
    BALANCE_FIELD_FBASECURRENCY("fbasecurrency", "本位币", "BaseDataFieldEnum_4"),
    BALANCE_FIELD_DIFFETC("diffetc", "差异原因", "BaseDataFieldEnum_5"),
    BALANCE_FIELD_CHECKTMPL("checktmpl", "对账方案", "BaseDataFieldEnum_6"),
    BALANCE_FIELD_FACCOUNT("faccount", "科目", "BaseDataFieldEnum_7"),
    BALANCE_FIELD_FCURRENCY("fcurrency", "币种", "BaseDataFieldEnum_8"),
    /**
     * Same column and resource id as BALANCE_FIELD_FENTITY, so a lookup by field name alone cannot
     * tell the two apart.
     */
    VOUCHER_FIELD_FENTITY("fentity", "组织", "BaseDataFieldEnum_3"),
    VOUCHER_FIELD_FLCP("flcp", "往来组织", "BaseDataFieldEnum_9"),
    /**
     * Metrics come in pairs, a plain column and its _s column, each pair split across the two
     * shared resource ids.
     */
    METRIC_FIELD_FBPBALANCE("fbpbalance", "余额", "BaseDataFieldEnum_10"),
    METRIC_FIELD_FBPBALANCE_S("fbpbalance_s", "金额", "BaseDataFieldEnum_11"),
    METRIC_FIELD_FCURPERIOD("fcurperiod", "余额", "BaseDataFieldEnum_10"),
    METRIC_FIELD_FCURPERIOD_S("fcurperiod_s", "金额", "BaseDataFieldEnum_11"),
    METRIC_FIELD_FENDINGBALANCE("fendingbalance", "余额", "BaseDataFieldEnum_10"),
    METRIC_FIELD_FENDINGBALANCE_S("fendingbalance_s", "金额", "BaseDataFieldEnum_11"),
    METRIC_FIELD_FBCBPBALANCE("fbcbpbalance", "余额", "BaseDataFieldEnum_10"),
    METRIC_FIELD_FBCBPBALANCE_S("fbcbpbalance_s", "金额", "BaseDataFieldEnum_11"),
    METRIC_FIELD_FBCCURPERIOD("fbccurperiod", "余额", "BaseDataFieldEnum_10"),
    METRIC_FIELD_FBCCURPERIOD_S("fbccurperiod_s", "金额", "BaseDataFieldEnum_11"),
    METRIC_FIELD_FBCENDINGBALANCE("fbcendingbalance", "余额", "BaseDataFieldEnum_10"),
    METRIC_FIELD_FBCENDINGBALANCE_S("fbcendingbalance_s", "金额", "BaseDataFieldEnum_11");

    private final String field;
    private final MultiLangEnumBridge content;

    BaseDataFieldEnum(String field, String content, String resId) {
        this.field = field;
        // One bridge is created per constant when the enum loads.
        this.content = new MultiLangEnumBridge(content, resId, "epm-epdm-common");
    }

    public String getField() {
        return field;
    }

    public MultiLangEnumBridge getContent() {
        return content;
    }
}
