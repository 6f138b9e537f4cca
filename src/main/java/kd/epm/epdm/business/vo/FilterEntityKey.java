package kd.epm.epdm.business.vo;

/**
 * Column keys of a filter entry; "emptyfield" marks a column the entry lacks.
 */
public class FilterEntityKey {
    private final String field;
    private final String compareType;
    private final String label;
    private final String value;
    private final String dataType;
    private final String leftBracket;
    private final String rightBracket;
    private final String link;

    public FilterEntityKey(String field, String compareType, String label, String value, String dataType,
            String leftBracket, String rightBracket, String link) {
        this.field = field;
        this.compareType = compareType;
        this.label = label;
        this.value = value;
        this.dataType = dataType;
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

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getDataType() {
        return dataType;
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
