// Stand-in for the maker's shared library: voucher status and source codes.
package kd.epm.epbs.common.constant.epdm;

public final class EPMDVoucherDescConstant {

    private EPMDVoucherDescConstant() {
    }

    /** Voucher status: A draft, B submitted, C saved, D posted, E reversed. */
    public enum BillStatus {
        A, B, C, D, E;

        public String getCode() {
            return name();
        }

        public static BillStatus getBillStatusByCode(String code) {
            for (BillStatus s : values()) {
                if (s.name().equals(code)) {
                    return s;
                }
            }
            return null;
        }
    }

    /** Voucher source: A entered by hand, B collected, C imported. */
    public enum SourcesType {
        A, B, C;

        public String getCode() {
            return name();
        }
    }
}
