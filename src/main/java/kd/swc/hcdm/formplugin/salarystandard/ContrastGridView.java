/*
 * Shows a read-only comparison grid whose columns are built at runtime from salary-standard data
 * cached under the parent page id. On initialize, it rounds the amounts in the entry rows to the
 * currency's precision once per model and swaps the "entryentity" placeholder inside "flexpanelap"
 * for a ContrastDataPreviewEntryGrid. loadCustomControlMetas supplies the column metadata, and
 * getEntityType registers dynamic properties on a cloned entity type. onGetControl rebuilds the
 * grid whenever the platform asks for that key. Each build path reads the "hcdm_contrastgrid"
 * runtime metadata and sets canEdit to 0 before creating columns, so the grid never allows
 * editing.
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
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardSmallEntryData;
import kd.swc.hcdm.business.domain.salarystandard.ContrastGridViewHelper;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardViewHelper;
import kd.swc.hcdm.business.domain.salarystandard.utils.MetaUtils;
import kd.swc.hcdm.formplugin.salarystandard.view.ContrastDataPreviewEntryGrid;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 薪酬对比表格对比视图
 */
public final class ContrastGridView extends AbstractFormPlugin implements EntryGridBindDataListener
{
	private static final Log log = LogFactory.getLog(ContrastGridView.class);
	
	@Override
	public void initialize() {
		super.initialize();
		
		// The "currencyfixed" context variable limits the precision correction to one run per
		// model, so repeated initialize calls on loaded data do not round the same rows again.
		Object currencyFixed = this.getModel().getContextVariable("currencyfixed");
		if (this.getModel().isDataLoaded() && currencyFixed == null) {
			//按币别的金额精度修正分录中的金额
			SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);
			// The flag is set only after every row has been corrected. If any row throws, the flag
			// stays unset and the correction is tried again on the next initialize.
			try {
				DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
				for (DynamicObject row : rows) {
					SalaryStandardViewHelper.fixAmtPrecision(row, stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision());
				}
				
				this.getModel().putContextVariable("currencyfixed", Boolean.TRUE);
				
			}
			catch (Exception ex) {
				//修正失败时忽略
			}
		}
		
		// Registering "entryentity" as a custom control comes before the swap, so the key the
		// replacement grid uses is already known to the view.
		this.getView().addCustomControls(new String[] {"entryentity"});
		this.createAndReplaceEntryControl();
	}
	
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		
		// Rights are checked in the context of the parent view, not this embedded one.
		IFormView mainView = this.getView().getParentView();
		
		//检查是否具有查看/查询权限
		SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(mainView, true);
	}
	
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs evt) {
		super.loadCustomControlMetas(evt);
		
		// This lookup uses the overload without the boolean flag. When nothing is cached, no item
		// is added and the static column layout stays as it is.
		SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(((FormShowParameter)evt.getSource()).getParentPageId());
		if (stdData == null) {
			return;
		}
		
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_contrastgrid", MetaCategory.Entity), MetaCategory.Entity);
		
		//对比表格设置属性，设置为不可用
		stdData.getViewControlParam().setCanEdit(0);
		
		EntryAp entryAp = ContrastGridViewHelper.createEntryApForGrid(entityMetadata, stdData);
		
		// Only the "columns" part of the built entry control is contributed, keyed by id
		// "entryentity". The value 16 is just the map's initial capacity.
		Map<String, Object> mapEntry = new HashMap<>(16);
		mapEntry.put("id", "entryentity");
		mapEntry.put("columns", entryAp.createControl().get("columns"));
		evt.getItems().add(mapEntry);
	}
	
	@Override
    public void beforeBindData(EventObject evt) {
		// The cache key here is the parent view's own page id, whereas the other methods use the
		// show parameter's parent page id.
		SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(((IFormView)this.getView().getParentView()).getPageId(), false);
		if (stdData == null) {
			return;
		}

		this.getModel().setValue("currencyamountstr", EntityConverter.generateMoneyaryUnitStr(stdData.getStdBaseEntity()));
        
        // Calling onGetControl directly rebuilds the grid from current cached data before the
        // model is bound.
        OnGetControlArgs ea = new OnGetControlArgs(this, "entryentity");
		this.onGetControl(ea);
	}
	
	@Override
	public void onGetControl(OnGetControlArgs evt) {
		String key = evt.getKey();
		if (StringUtils.equals("entryentity", key)) {
			Control rootControl = this.getView().getRootControl();
			// The existing grid is found by a recursive search from the root. It is returned
			// unchanged when no standard data is cached.
			EntryGrid oldGrid = (EntryGrid) MetaUtils.findControl(Collections.singletonList(rootControl), "entryentity");
			
			SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);
			if (stdData == null) {
				evt.setControl(oldGrid);
				return;
			}
			
			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_contrastgrid", MetaCategory.Entity), MetaCategory.Entity);
			
			//对比表格设置属性，设置为不可用
			stdData.getViewControlParam().setCanEdit(0);
			
			EntryGrid entryGrid = this.createEntryControl(entityMetadata, stdData);
			evt.setControl(entryGrid);
			
			
			EntryAp entryAp = ContrastGridViewHelper.createEntryApForGrid(entityMetadata, stdData);
			
			// Columns from a fresh EntryAp replace the items that createEntryControl
			// already added. Each child then gets this view before endInit finalizes the grid.
			entryGrid.getItems().clear();
			entryGrid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());
			
			//设置控件的view
			MetaUtils.setControlView(entryGrid.getItems(), this.getView());
			entryGrid.endInit();
			
			evt.setControl(entryGrid);
		}
	}
	
    @Override
    public void entryGridBindData(EntryGridBindDataEvent event)
    {
    }
	
	/**
	 * 动态获取实体
	 */
	public void getEntityType(GetEntityTypeEventArgs evt) {
		// Without cached data the event is left alone, so the platform keeps the original entity
		// type.
		SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);
		if (stdData == null) {
			return;
		}
		
		MainEntityType oldMainType = evt.getOriginalEntityType();
		
		MainEntityType newMainType = null;
		try {
			// Properties are registered on a clone, so the type returned by getOriginalEntityType
			// is never modified.
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException e1) {
			// A failed clone is rethrown as a business exception with an empty error code.
			throw new KDBizException(e1, new ErrorCode("", "CloneNotSupportedException error"));
		}	
				
		ContrastGridViewHelper.registerPropertyForGrid(stdData, (EntryType) newMainType.getAllEntities().get("entryentity"));
		evt.setNewEntityType(newMainType);
    }
	
	/**
	 * 创建entryap，并使用grid控件代替
	 */
	private void createAndReplaceEntryControl() {
		// Does nothing when no data is cached, leaving the designed layout in place.
		SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(this.getView().getFormShowParameter().getParentPageId(), false);
		if (stdData == null) {
			return;
		}
		
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hcdm_contrastgrid", MetaCategory.Entity), MetaCategory.Entity);

		//对比表格设置属性，设置为不可用
		stdData.getViewControlParam().setCanEdit(0);

		EntryGrid grid = this.createEntryControl(entityMetadata, stdData);
		// The grid is substituted only when "entryentity" is a direct child of "flexpanelap". If
		// the panel or the child is not found, the new grid is not placed in the layout, though
		// its children are still indexed.
		Container entryParentAp  = (Container) findControl(((Container)this.getView().getRootControl()).getItems(), "flexpanelap");
		if(entryParentAp != null) {
			List<Control> subItems = entryParentAp.getItems();
			int index = findControlIndex(subItems, "entryentity");
			if(index >= 0) {
				subItems.set(index, grid);
			}
		}

		//创建控件索引
		this.getView().createControlIndex(grid.getItems());

	}
	
	/**
	 * Scans only direct children and returns the first matching index, or -1 when none matches.
	 */
	private int findControlIndex(List<Control> controls, String key) {
		int index = -1;
		
		for(int i = 0; i < controls.size(); i++) {
			String target = controls.get(i).getKey();
			if (StringUtils.equals(target, key)) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Depth-first search that tests a control's own key before descending into a container's
	 * children. It returns the first match, or null.
	 */
	public Control findControl(List<Control> controls, String key) {
		for(Control control :  controls) {
			String target = control.getKey();
			if (StringUtils.equals(target, key)) {
				return control;
			}
			
			if(control instanceof Container) {
				Control subResult = findControl(((Container) control).getItems(), key);
				if(subResult != null) {
					return subResult;
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds a grid tied to this page and to the main page id taken from the "main_page" custom
	 * parameter.
	 */
	private EntryGrid createEntryControl(EntityMetadata entityMetadata, SalaryStandardSmallEntryData stdData) {
		EntryAp entryAp = ContrastGridViewHelper.createEntryApForGrid(entityMetadata, stdData);
		
		ContrastDataPreviewEntryGrid grid = new ContrastDataPreviewEntryGrid();
		grid.setStdId(stdData.getStdBaseEntity().getId());
		grid.setGridType("hcdm_contrastgrid");
		grid.setMainPageId((String) this.getView().getFormShowParameter().getCustomParam("main_page"));
		grid.setGridViewPageId(this.getView().getPageId());
		grid.setEntryKey("entryentity");
		grid.setKey("entryentity");
		grid.setSplitPage(true);//设置分页
		// With split paging on, 12000 rows would appear as pages of 5000, 5000 and 2000.
		grid.setPageRow(5000);
		
		// Clearing first ensures the grid holds only the columns from this EntryAp.
		grid.getItems().clear();
		grid.getItems().addAll(((Container) entryAp.buildRuntimeControl()).getItems());
		// The grid itself is indexed before endInit, so the view can resolve "entryentity" to this
		// instance.
		this.getView().createControlIndex(Lists.newArrayList(new Control[] {grid}));
		grid.endInit();
		return grid;
	}
}
