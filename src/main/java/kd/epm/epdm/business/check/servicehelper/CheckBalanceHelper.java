/*
 * Groups the balance metric field keys into six fixed lists, one for each period position (begin,
 * current, end) with and without base, and each list pairs a field with its _S counterpart.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;

/**
 * Metric fields of each balance period, in original and in base currency.
 */
public class CheckBalanceHelper {
    /**
     * Each list holds the plain constant's field key first and the _S constant's key second, in
     * the order passed to fields.
     */
    public static final List<String> beginPeriodFields = fields(BaseDataFieldEnum.METRIC_FIELD_FBPBALANCE, BaseDataFieldEnum.METRIC_FIELD_FBPBALANCE_S);
    public static final List<String> currentPeriodFields = fields(BaseDataFieldEnum.METRIC_FIELD_FCURPERIOD, BaseDataFieldEnum.METRIC_FIELD_FCURPERIOD_S);
    public static final List<String> endPeriodFields = fields(BaseDataFieldEnum.METRIC_FIELD_FENDINGBALANCE, BaseDataFieldEnum.METRIC_FIELD_FENDINGBALANCE_S);
    public static final List<String> beginPeriodBaseFields = fields(BaseDataFieldEnum.METRIC_FIELD_FBCBPBALANCE, BaseDataFieldEnum.METRIC_FIELD_FBCBPBALANCE_S);
    public static final List<String> currentPeriodBaseFields = fields(BaseDataFieldEnum.METRIC_FIELD_FBCCURPERIOD, BaseDataFieldEnum.METRIC_FIELD_FBCCURPERIOD_S);
    public static final List<String> endPeriodBaseFields = fields(BaseDataFieldEnum.METRIC_FIELD_FBCENDINGBALANCE, BaseDataFieldEnum.METRIC_FIELD_FBCENDINGBALANCE_S);

    /**
     * Maps the constants to their field keys in argument order.
     */
    private static List<String> fields(BaseDataFieldEnum... es) {
        return Arrays.stream(es).map(BaseDataFieldEnum::getField).collect(Collectors.toList());
    }
}
