/* Stand-in for the platform: the log of an import: the messages of each row of the file, by its row index. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private Map<Integer, List<ImportLog>> logCache = new TreeMap<>();

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    public ImportLog log(int rowIndex, String msg) {
        ImportLog l = new ImportLog(msg);
        logCache.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(l);
        return l;
    }

    public ImportLog log(int rowIndex, Throwable e) {
        return log(rowIndex, String.valueOf(e));
    }

    public static class ImportLog {
        private final String msg;
        private boolean failed;

        public ImportLog(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }

        public ImportLog fail() {
            failed = true;
            return this;
        }

        public boolean isFailed() {
            return failed;
        }

        @Override
        public String toString() {
            return msg;
        }
    }
}
