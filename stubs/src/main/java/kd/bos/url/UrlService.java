/* Stand-in for the platform: the addresses of this installation; the setting domain.contexturl points at it
 * (this machine by default). */
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contexturl", "http://localhost:8080/ierp");
    }
}
