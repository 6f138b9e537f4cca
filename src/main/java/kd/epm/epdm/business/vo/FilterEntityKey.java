/*
 * Holds one filter entry's field, comparison, value, brackets and link as immutable strings read
 * through getters.
 */
package kd.epm.epdm.business.vo;

/**
 * Column keys of a filter entry (label and data type are not needed); "emptyfield" marks a column the entry lacks.
 */
public class FilterEntityKey {
    private final String field;
    private final String compareType;
    private final String value;
    private final String leftBracket;
    private final String rightBracket;
    private final String link;

    /**
     * The label and dataType arguments are dropped, so no getter returns them; all arguments are
     * positional, so callers must keep this order.
     */
    public FilterEntityKey(String field, String compareType, String label, String value, String dataType,
            String leftBracket, String rightBracket, String link) {
        this.field = field;
        this.compareType = compareType;
        this.value = value;
        this.leftBracket = leftBracket;
        this.rightBracket = rightBracket;
        this.link = link;
    }

    public String getField() {
        return field;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getValue() {
        return value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public String getLink() {
        return link;
    }
}
