/* Stand-in for the platform: the settings of an entry import: type, row limit, template caption, sheet and file name. */
package kd.swc.hsbp.business.export.entity;

public class ImportConfig {
    public enum ImportType {
        Complete, Increment
    }

    private ImportType importType;
    private int maxRowCount;
    private String templateCaption;
    private String modelName;
    private String templateFileName;

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    public String getTemplateCaption() {
        return templateCaption;
    }

    public void setTemplateCaption(String templateCaption) {
        this.templateCaption = templateCaption;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getTemplateFileName() {
        return templateFileName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }
}
