/* Stand-in for the platform: the errors of one row of an HR import. */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

public class ImportRowErrorLog {
    private final int rowNum;
    private final List<String> msgs = new ArrayList<>();

    public ImportRowErrorLog(int rowNum) {
        this.rowNum = rowNum;
    }

    public int getRowNum() {
        return rowNum;
    }

    public List<String> getMsgs() {
        return msgs;
    }

    @Override
    public String toString() {
        return String.join("; ", msgs);
    }
}
