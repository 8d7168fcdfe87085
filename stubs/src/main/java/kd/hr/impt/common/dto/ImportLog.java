/* Stand-in for the platform: the import's report: the errors per row and the count of rows saved. */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLog {
    private final Map<Integer, List<String>> errors = new TreeMap<>();
    private int successCount;

    public void writeRowLog(String sheetName, int startIndex, int endIndex, int rowIndex, String msg) {
        errors.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(msg);
    }

    public Map<Integer, List<String>> getErrors() {
        return errors;
    }

    public boolean hasError(int rowIndex) {
        return errors.containsKey(rowIndex);
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    @Override
    public String toString() {
        return "saved " + successCount + ", errors by row " + errors;
    }
}
