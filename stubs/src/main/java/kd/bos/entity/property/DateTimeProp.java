// Host stand-in: a date-time field.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends DateProp {
    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name, Date.class, null);
    }

    protected DateTimeProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
