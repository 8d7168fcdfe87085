/* 定调薪确认方式：线上确认或线下反馈 */
package kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums;

public enum AdjConfirmConfirmType {
    ONLINE("1"), OFFLINE("2");

    private final String code;

    AdjConfirmConfirmType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
