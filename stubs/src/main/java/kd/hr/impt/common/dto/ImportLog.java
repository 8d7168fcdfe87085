/* Stand-in for the platform: the log of an HR import: the errors of each row, by sheet and row number. */
package kd.hr.impt.common.dto;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ImportLog {
    private final ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = new ConcurrentHashMap<>();
    private int saved;

    public void writeRowLog(String sheetName, int startIndex, int endIndex, int rowNum, String msg) {
        rowErrors.computeIfAbsent(sheetName == null ? "" : sheetName, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(rowNum, ImportRowErrorLog::new).getMsgs().add(msg);
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    /** The messages by row number, over all sheets. */
    public Map<Integer, String> errors() {
        Map<Integer, String> out = new TreeMap<>();
        rowErrors.values().forEach(m -> m.forEach((row, log) -> out.merge(row, log.toString(), (a, b) -> a + "; " + b)));
        return out;
    }

    public int getSaved() {
        return saved;
    }

    public void addSaved(int n) {
        saved += n;
    }

    @Override
    public String toString() {
        return "saved " + saved + ", errors " + errors();
    }

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String msg) {
        writeRowLog(sheetName, startIndex, endIndex, startIndex, msg);
    }
}
