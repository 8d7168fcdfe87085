/* Stand-in for the platform: the keys of an entry import; a data row carries its Excel row number (from 0) under EXCEL_ROW_NUMBER. */
package kd.swc.hsbp.formplugin.imports;

public class EntryImportContext {
    public static final Integer EXCEL_ROW_NUMBER = -1;
}
