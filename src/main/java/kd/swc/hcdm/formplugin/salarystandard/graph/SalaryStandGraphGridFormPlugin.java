/*
 * Shows a read-only grid for a salary standard in blueprint form. Its columns and rows come from
 * standard entry data cached under the parent page's id. getEntityType clones the original entity
 * type and registers one property per contrast property on the entryentity entry.
 * loadCustomControlMetas sends matching column metadata to the client, beforeBindData adds
 * matching runtime field controls to the grid, and createNewData fills the rows. Each callback
 * reads the cache on its own and does nothing when the cache holds no data, so all four must find
 * the same cached entry for properties, columns and values to line up.
 */
package kd.swc.hcdm.formplugin.salarystandard.graph;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandGraphGridHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardSerializationUtils;
import kd.swc.hcdm.common.entity.salarystandard.ContrastDataQueryParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * 蓝图形式下的标准表表格
 **/
public final class SalaryStandGraphGridFormPlugin extends AbstractFormPlugin implements EntryGridBindDataListener {
    private static final String KEY_APPLIEDRANGEPANEL = "appliedrangepanel";

    /**
     * 注册插件事件
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * 加载自定义控件回调事件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // The show parameter carried by the event gives the parent page id that keys the cached
        // standard data.
        FormShowParameter source = (FormShowParameter) args.getSource();
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(source.getParentPageId(), false);
        // Without cached data no dynamic columns are added, and the grid keeps only its designed
        // layout.
        if (stdData == null) {
            return;
        }
        // 蓝图标准表元数据
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_salarystdgraph", MetaCategory.Entity), MetaCategory.Entity);
        // 蓝图标准表非编辑态
        stdData.getViewControlParam().setCanEdit(0);
        EntryAp entryAp = SalaryStandGraphGridHelper.createEntryApForConstrastForm(entityMetadata, stdData.getContrastPropEntities());
        // 创建动态控件
        Map<String, Object> mapEntry = new HashMap<String, Object>();
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    /**
     * 数据绑定前回调事件
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        // Here the parent page id comes from the parent view rather than the show parameter, and
        // it must resolve to the same cache entry used for the column metadata.
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(getView().getParentView().getPageId(), false);
        if (stdData == null) {
            return;
        }
        // 数据浏览
        // 蓝图标准表元数据
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_salarystdgraph", MetaCategory.Entity), MetaCategory.Entity);
        // The layout is rebuilt from the same metadata and contrast properties so the server-side
        // controls match the columns already sent to the client.
        EntryAp entryAp = SalaryStandGraphGridHelper.createEntryApForConstrastForm(entityMetadata, stdData.getContrastPropEntities());
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        List<Control> controlList = ((Container) entryAp.buildRuntimeControl()).getItems();
        // Each field control is bound to this view before it joins the grid's items, so the grid
        // can bind values to the dynamic columns.
        for (Control fieldEdit : controlList) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
        entryGrid.addDataBindListener(this);
        // With no applied range entries, the panel flexpanelap2 is hidden.
        if (CollectionUtils.isEmpty(stdData.getAppliedRangeEntities())) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap2"});
        }
    }

    /**
     * 加载动态控件回调事件
     */
    @Override
    public void onGetControl(OnGetControlArgs onGetControlArgs) {
        //不做任何处理
    }

    /**
     * 创建新数据事件回调
     */
    public void createNewData(BizDataEventArgs args) {
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(getView().getFormShowParameter().getParentPageId(), false);
        if (stdData == null) {
            return;
        }
        // 数据浏览
        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        String filterParam = (String) getView().getFormShowParameter().getCustomParam("contrastFilterParam");
        // The filter arrives as a JSON custom parameter; when it deserializes to null, null
        // property values are passed and the helper gets no filter values.
        ContrastDataQueryParam queryParam = (ContrastDataQueryParam) SalaryStandardSerializationUtils.fromJsonString(filterParam, ContrastDataQueryParam.class);
        SalaryStandGraphGridHelper.setFormDataForConstrastForm(rows, stdData.getGradeEntities(), stdData.getRankEntities(),
            stdData.getContrastPropEntities(), stdData.getContrastRowEntities(), queryParam == null ? null : queryParam.getPropValues(), stdData.getStdBaseEntity());
        args.setDataEntity(dataEntity);
    }

    /**
     * 注册表数据实体回调事件
     */
    public void getEntityType(GetEntityTypeEventArgs args) {
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        // Properties are added to a clone rather than to the original type, and a clone failure is
        // rethrown as a KDException.
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDException(e1, new ErrorCode("LoadCustomControlMetasSample", e1.getMessage()));
        }
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(getView().getFormShowParameter().getParentPageId(), false);
        if (stdData == null) {
            // Returning here skips setNewEntityType, so the form keeps its original entity type
            // without the contrast properties.
            return;
        }
        // These registered properties are the fields that createNewData fills and that the dynamic
        // columns bind to.
        SalaryStandGraphGridHelper.registerPropertyForConstrastForm(stdData.getContrastPropEntities(),
            (EntryType) newMainType.getAllEntities().get("entryentity"));
        args.setNewEntityType(newMainType);
    }

    private String generateRangeText(String rangeTitle, String rangeNames) {
        StringBuilder sb = new StringBuilder();
        sb.append(rangeTitle).append('：').append(rangeNames);
        return sb.toString();
    }
}
