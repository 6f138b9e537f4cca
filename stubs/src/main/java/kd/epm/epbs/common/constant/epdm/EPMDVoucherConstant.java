// Stand-in for the maker's shared library: voucher constants.
package kd.epm.epbs.common.constant.epdm;

public final class EPMDVoucherConstant {

    private EPMDVoucherConstant() {
    }

    /** How a voucher form is opened. */
    public enum OpenType {
        TEMPLATE, NEW, HYPER_LINK, COPY
    }
}
