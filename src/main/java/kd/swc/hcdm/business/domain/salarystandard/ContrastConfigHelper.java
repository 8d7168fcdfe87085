/*
 * Reads one contrast property configuration by id and converts it into a ContrastPropConfigEntity.
 */
package kd.swc.hcdm.business.domain.salarystandard;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropConfigEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 对照属性配置（hcdm_contrastpropconf）的读取
 */
public final class ContrastConfigHelper {

    private ContrastConfigHelper() {
    }

    /** The configuration of the id, or null when there is none. */
    public static ContrastPropConfigEntity queryContrastConfigById(Long id) {
        DynamicObject config = new SWCDataServiceHelper("hcdm_contrastpropconf").queryOne(new QFilter[] {new QFilter("id", "=", id)});
        // Only the id, the name and the number of the referenced entity object are carried over.
        return config == null ? null : new ContrastPropConfigEntity(config.getLong("id"), config.getString("name"),
            config.getString("entityobject.number"));
    }
}
