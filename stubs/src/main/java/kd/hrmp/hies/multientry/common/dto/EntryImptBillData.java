/* Stand-in for the platform: one imported row of an entry: its data ({entry: {field: value or {prop: value, id}}}), sheet and row. */
package kd.hrmp.hies.multientry.common.dto;

import com.alibaba.fastjson.JSONObject;

import kd.hr.impt.common.dto.ImportBillData;

public class EntryImptBillData extends ImportBillData {
    private final int seq;

    public EntryImptBillData(JSONObject data, String sheetName, int startIndex, int seq) {
        super(data, sheetName, startIndex);
        this.seq = seq;
    }

    /** The row's place among the imported rows (from 1). */
    public int getSeq() {
        return seq;
    }
}
