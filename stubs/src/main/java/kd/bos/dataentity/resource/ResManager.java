// Host stand-in: resource strings (returns the given text, formatted with its arguments).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;
import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {
    private ResManager() {
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        // The key and project are ignored, so the given text always comes back as the zh_CN value.
        return new LocaleString(text);
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return text.contains("{0") && !text.contains("%") ? MessageFormat.format(text, args) : String.format(text, args);
        } catch (RuntimeException e) {
            return text;
        }
    }
}
