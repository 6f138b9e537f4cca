// Host stand-in: the fields of a data set.
package kd.bos.algo;

import java.io.Serializable;

public class RowMeta implements Serializable {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        int i = getFieldIndex(name, false);
        return i < 0 ? null : fields[i];
    }

    public String[] getFieldNames() {
        String[] n = new String[fields.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = fields[i].getName();
        }
        return n;
    }

    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name);
        }
        return i;
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name) || name.equalsIgnoreCase(fields[i].getAlias())) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new IllegalArgumentException("no field " + name);
        }
        return -1;
    }
}
