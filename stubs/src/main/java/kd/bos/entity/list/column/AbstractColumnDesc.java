// Host stand-in: the description of a list column.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    private String key;
    private String fieldName;

    public AbstractColumnDesc() {
    }

    public AbstractColumnDesc(String key, String fieldName) {
        this.key = key;
        this.fieldName = fieldName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldKey() {
        return getFieldName();
    }

    public String getFieldName() {
        return fieldName == null ? key : fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
