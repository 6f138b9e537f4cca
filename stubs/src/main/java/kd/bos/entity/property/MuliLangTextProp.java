// Host stand-in: a multi-language text field.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
    }

    public MuliLangTextProp(String name) {
        super(name, kd.bos.dataentity.entity.ILocaleString.class, new kd.bos.dataentity.entity.LocaleString());
    }

    protected MuliLangTextProp(String name, Class<?> type, Object defaultValue) {
        super(name, type, defaultValue);
    }
}
