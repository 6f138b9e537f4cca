// Host stand-in: a date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name, java.util.Date.class, null);
    }

    protected DateTimeProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
