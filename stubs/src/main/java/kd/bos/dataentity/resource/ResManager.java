/* Stand-in for the platform: multi-language texts; the stand-in has the one language the code is written in. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return text.matches("(?s).*%(\\d+\\$)?s.*") ? String.format(text, args) : MessageFormat.format(text, args);
    }

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String key, String project) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }
}
