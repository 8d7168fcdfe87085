/* Stand-in for the platform: the full address of a stored image, under the installation's address. */
package kd.swc.hsbp.common.util;

import kd.bos.url.UrlService;

public class SWCImageUrlUtil {
    public static String getImageFullUrl(String path) {
        return path.startsWith("http") ? path : UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
