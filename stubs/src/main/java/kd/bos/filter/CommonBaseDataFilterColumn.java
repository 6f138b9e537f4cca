// Host stand-in: a filter column on a basedata field.
package kd.bos.filter;

public class CommonBaseDataFilterColumn extends FilterColumn {
    private FilterField filterField;

    public CommonBaseDataFilterColumn() {
    }

    public CommonBaseDataFilterColumn(String fieldName, String refEntityId) {
        super(fieldName);
        this.filterField = new FilterField(fieldName, refEntityId);
    }

    public FilterField getFilterField() {
        return filterField;
    }
}
