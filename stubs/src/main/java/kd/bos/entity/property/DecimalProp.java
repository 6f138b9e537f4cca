// Host stand-in: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
    }

    public DecimalProp(String name) {
        super(name, BigDecimal.class, BigDecimal.ZERO);
    }

    protected DecimalProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
