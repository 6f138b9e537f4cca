/*
 * Extends a field condition with the brackets and the link word a result-filter row needs, so that
 * several rows can be joined into one grouped expression.
 */
package kd.epm.epdm.business.etl.vo;

/**
 * A row of the result filter of an ETL task.
 */
public class ResultFilterRange extends FieldCompareRange {
    private String leftBracket;
    private String rightBracket;
    /**
     * The connective that joins this row to the next row.
     */
    private String link;

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
