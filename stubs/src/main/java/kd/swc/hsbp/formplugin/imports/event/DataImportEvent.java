/* Stand-in for the platform: the data of an uploaded entry import: head rows and data rows (column index to cell text). */
package kd.swc.hsbp.formplugin.imports.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.business.imports.ValidateResults;
import kd.swc.hsbp.formplugin.imports.ProgressHandler;

public class DataImportEvent extends EventObject {
    private final List<Map<Integer, String>> dataHead;
    private final List<Map<Integer, String>> dataRow;
    private final ProgressHandler processHandler;
    private ValidateResults validateResults;
    private int effectiveDataRow;

    public DataImportEvent(Object source, List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow, ProgressHandler processHandler) {
        super(source);
        this.dataHead = dataHead;
        this.dataRow = dataRow;
        this.processHandler = processHandler;
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public List<Map<Integer, String>> getDataRow() {
        return dataRow;
    }

    public ProgressHandler getProcessHandler() {
        return processHandler;
    }

    public ValidateResults getValidateResults() {
        return validateResults;
    }

    public void setValidateResults(ValidateResults validateResults) {
        this.validateResults = validateResults;
    }

    public int getEffectiveDataRow() {
        return effectiveDataRow;
    }

    public void setEffectiveDataRow(int effectiveDataRow) {
        this.effectiveDataRow = effectiveDataRow;
    }
}
