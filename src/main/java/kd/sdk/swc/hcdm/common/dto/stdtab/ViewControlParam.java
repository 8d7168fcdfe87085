/*
 * Holds a single int edit switch, which a new instance starts at 1.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

/**
 * 页面控制参数：子页面是否可编辑（1 可编辑，0 只读）
 */
public class ViewControlParam {
    private int canEdit = 1;

    public int getCanEdit() {
        return canEdit;
    }

    public void setCanEdit(int canEdit) {
        this.canEdit = canEdit;
    }
}
