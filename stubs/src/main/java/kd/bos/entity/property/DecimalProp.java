// Host stand-in: a decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
    }

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class, java.math.BigDecimal.ZERO);
    }

    protected DecimalProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
