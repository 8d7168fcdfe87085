/*
 * Builds the entry grid of the contrast view page at runtime from salary standard data that
 * SalaryStandardCacheHelper caches under the parent page id, because the grid's columns depend on
 * that data. Four framework hooks work together: initialize rounds the loaded amounts and swaps in
 * a new grid, loadCustomControlMetas sends the column metadata to the client, getEntityType
 * registers matching entry properties on a cloned entity type, and onGetControl rebuilds the grid
 * whenever the framework asks for the entryentity control. Each hook returns early, or keeps the
 * designed grid, when no cached data exists.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardSmallEntryData;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardViewHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.CartesianFetchDataForGridHelper;
import kd.swc.hcdm.business.domain.salarystandard.utils.MetaUtils;
import kd.swc.hcdm.formplugin.salarystandard.view.ContrastDataPreviewEntryGrid;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.lang.StringUtils;

public final class SalaryStandContrastGridView extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();

        Object currencyFixed = getModel().getContextVariable("currencyfixed");
        // The currencyfixed context variable makes the precision pass run once per model. It is
        // set only after every row of entryentity has been rounded to the currency's amount
        // precision.
        if (getModel().isDataLoaded() && currencyFixed == null) {
            SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);

            try {
                //统一金额的精度
                DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : rows) {
                    SalaryStandardViewHelper.fixAmtPrecision(dynamicObject, stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision());
                }
                getModel().putContextVariable("currencyfixed", true);
            } catch (Exception e) {
            }

        }

        // Marks entryentity as a custom control so the framework asks this plugin for its metadata
        // and control. The designed grid in the layout is then replaced.
        this.getView().addCustomControls(new String[]{"entryentity"});
        createAndReplaceEntryControl();

    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        IFormView mainView = this.getView().getParentView();
        // The permission check is made on the parent view, not on this page.
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(mainView, true);
    }


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);

        // This hook gets the page id from the event's show parameter, because it receives the form
        // show parameter as the event source.
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(((FormShowParameter) args.getSource()).getParentPageId());
        if (stdData == null) {
            return;
        }

        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_salstdcontrastview", MetaCategory.Entity), MetaCategory.Entity);
        // canEdit is set to 0 on the cached data before the column layout is built, and every path
        // that builds columns for this view does the same.
        stdData.getViewControlParam().setCanEdit(0);
        EntryAp entryAp = CartesianFetchDataForGridHelper.createEntryApForGrid(entityMetadata, stdData);

        Map<String, Object> mapEntry = new HashMap();
        mapEntry.put("id", "entryentity");
        // Only the columns entry of the generated control map is sent, under the id entryentity,
        // so the client replaces the grid's columns.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        // This hook looks up the cached data by the parent view's own page id, while the other
        // hooks use the parent page id from the show parameter.
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getParentView().getPageId(), false);
        if (stdData == null) {
            return;
        }
        // currencyamountstr gets the money and unit text generated from the standard's base
        // entity.
        this.getModel().setValue("currencyamountstr", EntityConverter.generateMoneyaryUnitStr(stdData.getStdBaseEntity()));
        //触发排版
        OnGetControlArgs ea = new OnGetControlArgs(this, "entryentity");
        // Calling onGetControl directly with a built argument rebuilds the entryentity grid before
        // data is bound.
        onGetControl(ea);
    }


    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        if (org.apache.commons.lang.StringUtils.equals("entryentity", key)) {

            Control rootControl = this.getView().getRootControl();
            //原来的分录
            EntryGrid oldGrid = (EntryGrid) MetaUtils.findControl(Collections.singletonList(rootControl), "entryentity");

            SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);
            if (stdData == null) {
                args.setControl(oldGrid);
                return;
            }

            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_salstdcontrastview", MetaCategory.Entity), MetaCategory.Entity);
            stdData.getViewControlParam().setCanEdit(0);
            // A fresh grid is created, and its items are then extended with the runtime controls
            // built from the same entry layout. Each item is given this view before endInit
            // finishes the grid.
            EntryGrid entryGrid = createEntryControl(entityMetadata, stdData);

            args.setControl(entryGrid);

            EntryAp entryAp = CartesianFetchDataForGridHelper.createEntryApForGrid(entityMetadata, stdData);
            entryGrid.getItems().clear();
            entryGrid.getItems().addAll(((Container)entryAp.buildRuntimeControl()).getItems());

            MetaUtils.setControlView(entryGrid.getItems(), getView());
            entryGrid.endInit();

            args.setControl(entryGrid);

        }
    }

    /**
     * Returns a clone of the original main entity type with properties for the grid columns
     * registered on its entryentity entry type, built from the same cached data as the columns. A
     * failed clone is rethrown as a KDBizException carrying the exception's message.
     */
    public void getEntityType(GetEntityTypeEventArgs args) {

        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);
        if (stdData == null) {
            return;
        }

        // MainEntityType为单据实体类型，如果需要修改实体类型，请克隆
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();

        } catch (CloneNotSupportedException e1) {
            throw new KDBizException(e1, new ErrorCode("LoadCustomControlMetasSample", e1.getMessage()));
        }
        CartesianFetchDataForGridHelper.registerPropertyForGrid(stdData, (EntryType) newMainType.getAllEntities().get("entryentity"));
        args.setNewEntityType(newMainType);

    }

    //用新建的分录控件替换页面上原有的分录
    private void createAndReplaceEntryControl() {
        SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);
        if (stdData == null) {
            return;
        }

        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_salstdcontrastview", MetaCategory.Entity), MetaCategory.Entity);

        EntryGrid grid = createEntryControl(entityMetadata, stdData);

        // flexpanelap1 is searched for recursively from the root's items. If it or its entryentity
        // child is missing, the grid is not placed, but its items are still indexed below.
        Container entryParentAp = (Container) findControl(((Container) this.getView().getRootControl()).getItems(), "flexpanelap1");
        if (entryParentAp != null) {
            List<Control> subItems = entryParentAp.getItems();
            int index = findControlIndex(subItems, "entryentity");
            if (index >= 0) {
                // Replacing at the same index keeps the new grid in the designed grid's position
                // among its siblings.
                subItems.set(index, grid);
            }
        }

        this.getView().createControlIndex(grid.getItems());
    }


    /**
     * Scans only the direct children and returns the index of the first control whose key matches,
     * or -1 when none does. Keys are compared null-safely, so a control with a null key never
     * matches a non-null key.
     */
    private int findControlIndex(List<Control> controls, String key) {

        int size = controls.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            String target = controls.get(i).getKey();

            if (org.apache.commons.lang.StringUtils.equals(target, key)) {
                index = i;
                break;
            }
        }
        return index;

    }


    /**
     * Searches depth-first, checking each control's own key before its children, so the first
     * match in tree order is returned. Returns null when no control in the tree has the key.
     */
    public Control findControl(List<Control> controls, String key) {
        for (Control control : controls) {
            String target = control.getKey();

            if (org.apache.commons.lang.StringUtils.equals(target, key)) {
                return control;
            }
            if (control instanceof Container) {
                Control subResult = findControl(((Container) control).getItems(), key);
                if (subResult != null) {
                    return subResult;
                }
            }

        }

        return null;

    }

    //创建一个新的分录
    private EntryGrid createEntryControl(EntityMetadata entityMetadata, SalaryStandardSmallEntryData stdData) {
        //创建 ap
        EntryAp entryAp = CartesianFetchDataForGridHelper.createEntryApForGrid(entityMetadata, stdData);

        // The grid carries the standard id, the main page id from the main_page custom parameter,
        // and this page's id. entryentity serves as both the entry key and the control key.
        ContrastDataPreviewEntryGrid grid = new ContrastDataPreviewEntryGrid();
        grid.setStdId(stdData.getStdBaseEntity().getId());
        grid.setGridType("hcdm_salstdcontrastview");
        grid.setMainPageId((String) this.getView().getFormShowParameter().getCustomParam("main_page"));
        grid.setGridViewPageId(this.getView().getPageId());
        grid.setEntryKey("entryentity");
        grid.setKey("entryentity");


        grid.setSplitPage(true);
        // Paging is turned on, with 5000 rows per page.
        grid.setPageRow(5000);

        // Items are cleared first, so only the columns built from the entry layout remain.
        grid.getItems().clear();
        grid.getItems().addAll(((Container)entryAp.buildRuntimeControl()).getItems());
        // The grid is added to the view's control index before endInit is called.
        this.getView().createControlIndex(Lists.newArrayList(new Control[]{grid}));


        grid.endInit();

        return grid;


    }
}
