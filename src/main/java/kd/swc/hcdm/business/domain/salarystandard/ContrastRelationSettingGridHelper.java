package kd.swc.hcdm.business.domain.salarystandard;

import java.util.List;

import com.alibaba.fastjson.JSON;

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

    /** Writes the values and ranges of the contrast rows back onto the rows of the main page. */
    public static void updateToParentEntry(List<ContrastRowDataEntity> rows, IFormView view, boolean refresh,
        List<ContrastPropEntity> props) {
        DynamicObjectCollection entry = view.getModel().getEntryEntity("contrastsumdata");
        for (ContrastRowDataEntity row : rows) {
            if (row.getRowIndex() < entry.size()) {
                entry.get(row.getRowIndex()).set("contrastdata", JSON.toJSONString(row.getPropValues()));
                entry.get(row.getRowIndex()).set("rangecode", JSON.toJSONString(row.getRangeCode()));
            }
        }
        view.updateView("contrastsumdata");
    }
}
