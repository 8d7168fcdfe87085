/* Stand-in for the platform: decodes text the browser sends URL-encoded. */
package kd.bos.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;


public class KDEncodeUtil {
    public static String kdDecoding(String text) {
        return text == null ? null : URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
