/**
 * 添加档案时，档案版本可添加的一个定调薪项目
 */
package kd.swc.hcdm.common.entity.adjapprbill;

/**
 * Mutable holder in which every field starts null and is read and written only through its own
 * getter and setter. The ids are boxed Long, so an unset id stays null rather than 0, and ids must
 * be compared with equals.
 */
public class AddFileReturnData {
    private Long adjFileVId;
    private Long adjFileId;
    private Long standardItemId;
    /**
     * Kept as a string code, not a boolean, and stored exactly as given.
     */
    private String standardItemEnable;
    /**
     * Also a string code, stored exactly as given.
     */
    private String standardItemStatus;
    private Long stdScmVersionId;

    public Long getAdjFileVId() {
        return adjFileVId;
    }

    public void setAdjFileVId(Long adjFileVId) {
        this.adjFileVId = adjFileVId;
    }

    public Long getAdjFileId() {
        return adjFileId;
    }

    public void setAdjFileId(Long adjFileId) {
        this.adjFileId = adjFileId;
    }

    public Long getStandardItemId() {
        return standardItemId;
    }

    public void setStandardItemId(Long standardItemId) {
        this.standardItemId = standardItemId;
    }

    public String getStandardItemEnable() {
        return standardItemEnable;
    }

    public void setStandardItemEnable(String standardItemEnable) {
        this.standardItemEnable = standardItemEnable;
    }

    public String getStandardItemStatus() {
        return standardItemStatus;
    }

    public void setStandardItemStatus(String standardItemStatus) {
        this.standardItemStatus = standardItemStatus;
    }

    public Long getStdScmVersionId() {
        return stdScmVersionId;
    }

    public void setStdScmVersionId(Long stdScmVersionId) {
        this.stdScmVersionId = stdScmVersionId;
    }
}
