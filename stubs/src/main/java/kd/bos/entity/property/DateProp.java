// Host stand-in: a date field.
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {
    public DateProp() {
    }

    public DateProp(String name) {
        super(name, Date.class, null);
    }

    protected DateProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
