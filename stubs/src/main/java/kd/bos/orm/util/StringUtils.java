/* Stand-in for the platform: string utilities, handed on to commons-lang3. */
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }
}
