package kd.swc.hcdm.business.domain.salarystandard;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;

/**
 * 标准表第三步对照关系表格与主页面分录（contrastsumdata）之间的同步
 */
public final class ContrastRelationSettingGridHelper {

    private ContrastRelationSettingGridHelper() {
    }

    /**
     * Writes the values and ranges of the contrast rows onto the rows of the main page at their row index,
     * adding rows as needed; with wholeList the rows not given are removed.
     */
    public static void updateToParentEntry(List<ContrastRowDataEntity> rows, IFormView view, boolean wholeList,
        List<ContrastPropEntity> props) {
        DynamicObjectCollection entry = view.getModel().getEntryEntity("contrastsumdata");
        for (ContrastRowDataEntity row : rows) {
            DynamicObject target = getOrCreateParentRowWithIdx(row.getRowIndex(), view);
            target.set("contrastdata", JSON.toJSONString(row.getPropValues()));
            target.set("rangecode", JSON.toJSONString(row.getRangeCode()));
            if (row.getGradeRankRange() != null) {
                target.set("graderankrange", row.getGradeRankRange());
            }
        }
        if (wholeList) {
            while (entry.size() > rows.size()) {
                entry.remove(entry.size() - 1);
            }
        }
        view.updateView("contrastsumdata");
    }

    /** The main page's contrast row at the index (its position, kept in sumrowindex), added when missing. */
    public static DynamicObject getOrCreateParentRowWithIdx(int rowIndex, IFormView parentView) {
        DynamicObjectCollection entry = parentView.getModel().getEntryEntity("contrastsumdata");
        while (entry.size() <= rowIndex) {
            entry.addNew().set("sumrowindex", entry.size() - 1);
        }
        return entry.get(rowIndex);
    }
}
