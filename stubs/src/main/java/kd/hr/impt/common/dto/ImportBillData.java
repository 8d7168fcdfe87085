/* Stand-in for the platform: one row of an HR import: its values under the imported entity's key ({entity: {field: value, ref: {number: ..}}}), its place in the file, and, once matched, its operation and primary key. */
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private JSONObject data = new JSONObject(true);
    private String sheetName;
    private int startIndex;
    private int endIndex;
    private int billIndex;
    private String opType;
    private Object pkId;

    public ImportBillData() {
    }

    public ImportBillData(JSONObject data, String sheetName, int index) {
        this.data = data;
        this.sheetName = sheetName;
        this.startIndex = index;
        this.endIndex = index;
        this.billIndex = index;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
