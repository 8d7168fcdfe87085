/*
 * Builds dynamic-field parameters for the contrast query panel: one container per contrast
 * property, in list order, whose field id comes from the prefix "dqpdf" and the property's config
 * id, labelled with the property name and bound to the property's base-data entity.
 */
package kd.swc.hcdm.business.domain.salarystandard.grid;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.EntityMetadata;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.swc.hcdm.common.entity.salarystandard.DynamicCommonFieldIdGenerationParam;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;

/**
 * 动态字段的参数
 */
public final class EntryParamContainerHelper {

    private EntryParamContainerHelper() {
    }

    /** A multi-select field of the query panel per contrast property. */
    public static List<EntryParamContainer> createMulBaseParamForQueryPanel(EntityMetadata entityMetadata, List<ContrastPropEntity> props) {
        List<EntryParamContainer> containers = new ArrayList<>(props.size());
        for (ContrastPropEntity prop : props) {
            containers.add(new EntryParamContainer(new DynamicCommonFieldIdGenerationParam("dqpdf", String.valueOf(prop.getPropConfigId())),
                prop.getName(), prop.getEntityNumber()));
        }
        return containers;
    }
}
