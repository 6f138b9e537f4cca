// Host stand-in: a multi-language text field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
    }

    public MuliLangTextProp(String name) {
        super(name, ILocaleString.class, new LocaleString());
    }

    protected MuliLangTextProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
