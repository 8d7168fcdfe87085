/* Stand-in for the platform: string helpers, handed on to commons-lang3. */
package kd.swc.hsbp.common.util;

import org.apache.commons.lang3.StringUtils;

public class SWCStringUtils {
    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    public static boolean startsWithIgnoreCase(String s, String prefix) {
        return StringUtils.startsWithIgnoreCase(s, prefix);
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        return org.apache.commons.lang3.StringUtils.endsWithIgnoreCase(s, suffix);
    }
}
