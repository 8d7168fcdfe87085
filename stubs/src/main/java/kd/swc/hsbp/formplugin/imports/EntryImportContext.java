/* Stand-in for the platform: the keys of an entry import; a data row carries its Excel row number (from 0) under EXCEL_ROW_NUMBER. */
package kd.swc.hsbp.formplugin.imports;

public class EntryImportContext {
    public static final Integer EXCEL_ROW_NUMBER = -1;

    /** What the import plug-in keeps for the rest of one import. */
    private java.util.Map<String, Object> extParams;

    public java.util.Map<String, Object> getExtParams() {
        return extParams;
    }

    public void setExtParams(java.util.Map<String, Object> extParams) {
        this.extParams = extParams;
    }
}
