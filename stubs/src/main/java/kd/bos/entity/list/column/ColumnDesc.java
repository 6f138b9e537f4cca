// Host stand-in: a list column bound to a field.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc() {
    }

    public ColumnDesc(String key, String fieldName) {
        super(key, fieldName);
    }
}
