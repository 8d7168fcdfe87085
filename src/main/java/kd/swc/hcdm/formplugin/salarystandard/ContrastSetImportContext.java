/*
 * Lazily built, per-instance cache of the data that an import into the comparison-setting grid
 * needs. It belongs to one ContrastSetGridImportEdit. Each getter computes its value on the first
 * call and returns the stored result afterward. The standard data is read from the parent view's
 * model, and the captions come from the grid's column layout after split columns are replaced and
 * ignored ones removed. The filter-handler map and the property-key map are filled together in one
 * pass, which is why getStdPropKeyMap triggers getCustomQFilterHandlerMap.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropConfigEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.enums.SalaryStdGridDisplayTypeEnum;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.common.entity.salarystandard.DynamicFieldIdGenerationParamForTabular;
import kd.swc.hsbp.business.export.SWCExportEntryHelper;
import kd.swc.hsbp.business.imports.perm.IPermissionHandler;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;

import org.apache.commons.collections.CollectionUtils;

public class ContrastSetImportContext {

    private ContrastSetGridImportEdit importEdit;
    private SalaryStandardEntryData stdData;
    private Map<String, KeyValue> captions;
    private HashMap<String, IPermissionHandler> customQFilterHandlerMap;
    private Map<String, Long> stdPropKeyMap;

    public ContrastSetImportContext(ContrastSetGridImportEdit importEdit) {
        this.importEdit = importEdit;
    }

    public SalaryStandardEntryData getStdData() {

        if (stdData == null) {
            IDataModel mainModel = this.importEdit.getView().getParentView().getModel();
            // Unlike the setting form, this read also includes the "appliedrange" entry.
            this.stdData = EntityConverter.fetchEntityFromModelWithEntryName(mainModel.getDataEntity(true), new String[]{"appliedrange", "contrastps", "gradeentry", "rankentry"});
        }
        return stdData;
    }

    public Map<String, KeyValue> getCaptions() {
        if (captions == null) {
            // Captions are derived in steps. Read the "entryentity" columns from the view, build
            // split columns for the standard's type and rank use, and substitute them into the
            // wrapper's containers. Then add the extra containers, drop columns whose property
            // features mark them as ignored, and map the remaining field keys to captions.
            EntryColumnWrapper wrapper = SWCExportEntryHelper.readEntryColumnInfo(this.importEdit.getView(), "entryentity");
            SalaryStandardEntryData stdDataEntity = this.getStdData();
            boolean isUseSalaryRank = stdDataEntity.getStdBaseEntity().isUseSalaryRank();
            List<EntryColumnContainer> splitEntryColumns = this.importEdit.createEntryColumnList(stdDataEntity.getStdBaseEntity().getType(), isUseSalaryRank);
            List<EntryColumnContainer> containers = this.importEdit.replaceEntryColumnContainer(wrapper.getContainers(),  splitEntryColumns);
            List<EntryColumnContainer> entryColumnContainers = this.importEdit.addEntryColumnContainer(containers);
            Set<String> ignoreSet = SWCExportEntryHelper.getIgnoreColumnByFeatures(this.importEdit.getView().getModel().getEntryEntity("entryentity").getDynamicObjectType().getProperties(), true);
            SWCExportEntryHelper.removeIgnoreColumn(entryColumnContainers, ignoreSet);
            captions = SWCExportEntryHelper.getEntryFieldCaptions(entryColumnContainers);
        }
        return captions;
    }

    public HashMap<String, IPermissionHandler> getCustomQFilterHandlerMap() {
        if (this.customQFilterHandlerMap == null) {
            // One config entity is taken from each contrast property of the standard.
            List<ContrastPropConfigEntity> props = this.getStdData().getContrastPropEntities().stream().map(ContrastPropEntity::getPropConfigEntity).collect(Collectors.toList());
            Map<Long, List<QFilter>> customFilter = this.importEdit.getQFilterWithExtForImportValidate(props);
            HashMap<String, IPermissionHandler> customQFilterHandlerMap = Maps.newHashMapWithExpectedSize(props.size());
            Map<String, Long> stdPropKeyMap = Maps.newHashMapWithExpectedSize(props.size());
            for (ContrastPropConfigEntity prop : props) {
                List<QFilter> customQFilter = customFilter.get(prop.getId());
                // The key comes from the property id through
                // DynamicFieldIdGenerationParamForTabular, so each property gets one key in both
                // maps.
                String excelFieldKey = (new DynamicFieldIdGenerationParamForTabular("dgdf", SalaryStdGridDisplayTypeEnum.TABULAR, "mulbasedatafield",
                    prop.getId())).generateKey();
                // A property without filters gets no handler but is still recorded in
                // stdPropKeyMap. For example, with three properties of which one has filters, the
                // handler map holds one entry and the key map holds three.
                if (CollectionUtils.isNotEmpty(customQFilter)) {
                    // The handler captures that property's filter list and turns it into a new
                    // array on each call.
                    customQFilterHandlerMap.put(excelFieldKey, () -> customQFilter.toArray(new QFilter[0]));
                }
                stdPropKeyMap.put(excelFieldKey, prop.getId());
            }
            // Both fields are assigned only after the loop finishes. If building fails partway,
            // both stay null and the next call starts over.
            this.stdPropKeyMap = stdPropKeyMap;
            this.customQFilterHandlerMap = customQFilterHandlerMap;
        }
        return this.customQFilterHandlerMap;
    }

    public Map<String, Long> getStdPropKeyMap() {
        if (stdPropKeyMap == null) {
            // Called for its side effect of filling stdPropKeyMap.
            this.getCustomQFilterHandlerMap();
        }
        return this.stdPropKeyMap;
    }
}
