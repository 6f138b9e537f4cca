// Stand-in for the maker's shared library: balance constants.
package kd.epm.epbs.common.constant.epdm;

public final class EPMDBalanceConstant {

    private EPMDBalanceConstant() {
    }

    /** Where a balance row comes from (D: computed from vouchers). */
    public enum SourceType {
        A, B, C, D;

        public String getCode() {
            return name();
        }
    }
}
