/* 人员属性取数服务：按定调薪档案在取数日期有效的版本取人员属性 */
package kd.swc.hcdm.business.application.sdkservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.dto.adj.PersonPropParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class DecAdjPersonPropSpiServiceImpl {

    /**
     * data：参数 -> 档案版本的人员属性（员工、行政组织、任职、档案）；issuccess：是否成功。适用实体和取数类型暂不区分
     */
    public Map<String, Object> getPersonProperty(String suitEntity, String type, List<PersonPropParam> params) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hcdm_adjfileinfo");
        Map<PersonPropParam, Map<String, Object>> data = new HashMap<>(params.size());
        for (PersonPropParam param : params) {
            // Versions are found through boid. Without a bsed, the date bounds are skipped.
            QFilter filter = new QFilter("boid", "=", param.getAdjFileBoId());
            if (param.getBsed() != null) {
                // Both bounds are inclusive: bsed <= date <= bsled.
                filter.and(new QFilter("bsed", "<=", param.getBsed())).and(new QFilter("bsled", ">=", param.getBsed()));
            }
            DynamicObject file = helper.queryOne("id,employee,adminorg,stdscm", new QFilter[] {filter});
            // A parameter with no matching version gets no entry in data.
            if (file != null) {
                Map<String, Object> props = new HashMap<>(8);
                props.put("adjfile", file.getLong("id"));
                // employee, adminorg and stdscm are read as long ids.
                props.put("employee", file.getLong("employee"));
                props.put("adminorg", file.getLong("adminorg"));
                props.put("stdscm", file.getLong("stdscm"));
                data.put(param, props);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("data", data);
        // The value is the string "true" only when data holds as many entries as there were
        // params. Parameters that are equal as map keys collapse into one entry.
        result.put("issuccess", String.valueOf(data.size() == params.size()));
        return result;
    }
}
