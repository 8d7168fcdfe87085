/* Stand-in for the platform: which app and organisation an app parameter is read for. */
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private Long orgId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
