// Host stand-in: the field a filter column filters on.
package kd.bos.filter;

public class FilterField {
    private String fieldName;
    private String refEntityId;

    public FilterField() {
    }

    public FilterField(String fieldName, String refEntityId) {
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }
}
