// Host stand-in: multi-language text (one value per language; zh_CN is the current one).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final String ZH = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    @Override
    public String getLocaleValue() {
        // The current language is fixed to zh_CN in this stub; the host reads the value for the
        // request's current language.
        String v = get(ZH);
        return v != null || isEmpty() ? v : values().iterator().next();
    }

    @Override
    public void setLocaleValue(String value) {
        put(ZH, value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get(ZH);
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        put(ZH, value);
    }

    @Override
    public String getLocaleValue_en() {
        return get("en_US");
    }

    @Override
    public void setLocaleValue_en(String value) {
        put("en_US", value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
