/*
 * Groups the keys used by the front end; the nested enum maps each style setting to the key sent
 * to the sheet.
 */
package kd.epm.epdm.common.spread.domain.view.js;

/** Keys of the spread front end. */
public final class SpreadProperties {

    private SpreadProperties() {
    }

    /** Keys of a cell style. */
    public enum SetCellStyleMethod {
        FORMAT("formatter"), BACKCOLOR("backColor"), LOCKED("locked");

        private final String key;

        SetCellStyleMethod(String key) {
            this.key = key;
        }

        /**
         * Returns the front-end key, e.g. BACKCOLOR gives backColor.
         */
        public String k() {
            return key;
        }
    }
}
