/* Stand-in for the platform: the kinds of licence notice: no licence left (FORBIDDEN), running short (WARNING),
 * a licence error to report with its code (ENCODE). */
package kd.hr.hbp.bussiness.cert;

public enum HRCertNoticeTypeEnum {
    FORBIDDEN("forbidden"), WARNING("warning"), ENCODE("encode");

    private final String name;

    HRCertNoticeTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
