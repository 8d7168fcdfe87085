/* Stand-in for the platform: the progress of an entry import: errors by Excel row and the success and failure counts. */
package kd.swc.hsbp.formplugin.imports;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProgressHandler {
    private final Map<Integer, List<String>> logCache = new TreeMap<>();
    private int successCount;
    private int failCount;

    public void putRowError(int excelRow, String msg) {
        logCache.computeIfAbsent(excelRow, k -> new ArrayList<>()).add(msg);
    }

    public Map<Integer, List<String>> getLogCache() {
        return logCache;
    }

    public void updateProgress(int success, int fail) {
        this.successCount = success;
        this.failCount = fail;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }
}
