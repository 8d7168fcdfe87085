/* Stand-in for the platform: what an HR import runs with: its kind ("import", "update", "delete"), its template and entity. */
package kd.hr.impt.common.dto;

public class ImptPluginContext {
    private final String importtype;
    private final String tplNumber;
    private final String entityId;

    public ImptPluginContext(String importtype, String tplNumber, String entityId) {
        this.importtype = importtype;
        this.tplNumber = tplNumber;
        this.entityId = entityId;
    }

    public String getImporttype() {
        return importtype;
    }

    public String getTplNumber() {
        return tplNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    private String submitOp;

    /** The operation the rows are submitted with: the template's "submitop", save when none. */
    public String getSubmitOp() {
        return submitOp == null ? "save" : submitOp;
    }

    public void setSubmitOp(String submitOp) {
        this.submitOp = submitOp;
    }
}
