/* Stand-in for the platform: one imported row: its data as JSON ({entity: {field: value}}), where it stands in the
 * file, and the primary key of the data it became. */
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final String sheetName;
    private final int startIndex;
    private final JSONObject data;
    private Object pkId;

    public ImportBillData(String sheetName, int startIndex, JSONObject data) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.data = data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return startIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
