package kd.swc.hcdm.business.domain.salarystandard.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.swc.hcdm.business.domain.salarystandard.constraint.DeleteResult;
import kd.swc.hcdm.business.domain.salarystandard.constraint.StandardTabConstrainManager;

/**
 * 标准表第三步对照数据的维护
 */
public final class ContrastDataHelper {

    private ContrastDataHelper() {
    }

    /** Removes from each contrast row the values that the deleted row of the same index holds. */
    public static void afterDelContrastRowData(List<ContrastRowDataEntity> rows, List<ContrastRowDataEntity> delRows,
        List<ContrastPropEntity> props) {
        for (ContrastRowDataEntity del : delRows) {
            for (ContrastRowDataEntity row : rows) {
                if (row.getRowIndex() != del.getRowIndex()) {
                    continue;
                }
                for (Map.Entry<String, List<Object>> e : del.getPropValues().entrySet()) {
                    List<Object> values = row.getPropValues().get(e.getKey());
                    if (values != null) {
                        values.removeAll(e.getValue());
                    }
                }
            }
        }
    }

    /** One line per contrast property that loses values, naming them: "第三步对照属性-{property}：{values}". */
    public static String createRelationDetailMsg(StandardTabConstrainManager manager, DeleteResult result,
        IFormView view, boolean isCountry) {
        StringJoiner lines = new StringJoiner("\r\n");
        for (ContrastPropEntity prop : result.getProps()) {
            Set<Object> pks = result.getContrastPropDelPkIds().get(prop.getPropConfigId());
            StringJoiner names = new StringJoiner("、");
            for (Object pk : pks) {
                DynamicObject value = new SWCDataServiceHelper(prop.getEntityNumber()).queryOne(new QFilter[] {new QFilter("id", "=", pk)});
                names.add(value == null ? String.valueOf(pk) : value.getString("name"));
            }
            lines.add(ResManager.loadKDString("第三步对照属性-{0}：{1}", "ContrastDataHelper_0", "swc-hcdm-business",
                prop.getName(), names.toString()));
        }
        return lines.toString();
    }
}
