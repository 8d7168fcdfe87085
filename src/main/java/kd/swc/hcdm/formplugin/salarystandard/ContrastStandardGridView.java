/*
 * Hosts a comparison standard view and shows it in one of two layouts by opening
 * "hcdm_salarystdgridview" inside the "contrastgridflex" container. After binding, the configured
 * default preview style chooses the first layout. Clicks on "vectorap" or "vectorap2" update panel
 * visibility and reopen the child in the chosen layout. Each open copies the main page, main id
 * and grade-rank parameters from this form's own show parameter. It also passes a re-serialized
 * copy of the cached standard data with the display style set and editing disabled.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.EventObject;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.swc.hcdm.common.dto.stdtab.DisplayParamEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.enums.PreviewStyleEnum;
import kd.sdk.swc.hcdm.common.enums.SalaryStdGridDisplayTypeEnum;
import kd.swc.hcdm.business.domain.salarystandard.ContrastGridQueryViewHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.common.entity.salarystandard.PreviewStyleEntity;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * 薪酬对比表格打开视图
 */
public final class ContrastStandardGridView extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		
		// Four keys are registered, but click acts only on "vectorap" and "vectorap2". The other
		// two do nothing beyond the style lookup.
		this.addClickListeners(new String[] {"vectorap", "vectorapclick", "vectorap2", "vectorapclick2"});
		
		IFormView mainView = this.getView().getParentView();
		
		//检查是否具有查看/查询权限
		SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(mainView, true);
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		super.afterBindData(eventObject);
		
		//初始化预览页面
		PreviewStyleEntity privewStyleWithExt = ContrastGridQueryViewHelper.initPrivewPage(this.getView(), "3");
		// When the default style is neither LIST nor LISTSECOND, no child view is opened after
		// binding.
		PreviewStyleEnum defaultPrivewStyle = privewStyleWithExt.getDefaultPrivewStyle();
		
        //设置默认视图
        if (defaultPrivewStyle == PreviewStyleEnum.LIST) {
        	openContrastStandardView(SalaryStdGridDisplayTypeEnum.TABULAR);
        }

        if (defaultPrivewStyle == PreviewStyleEnum.LISTSECOND) {
        	openContrastStandardView(SalaryStdGridDisplayTypeEnum.GROUPITEMS);
        }
	}
	
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		
		// The preview style and the hidden-panel set are computed on every click, before the key
		// is checked.
		PreviewStyleEntity privewStyleWithExt = ContrastGridQueryViewHelper.getPreviewStyleWithExt(this.getView(), "3");
		Set<String> hiddenFlexsSet = ContrastGridQueryViewHelper.getHiddenFlexs(privewStyleWithExt);

		switch (key) {
	    case "vectorap": {
	    	ContrastGridQueryViewHelper.setVisibleByHiddenExt(this.getView(), hiddenFlexsSet, PreviewStyleEnum.LIST);
	        this.openContrastStandardView(SalaryStdGridDisplayTypeEnum.TABULAR);
	        break;
	    }
	
	    case "vectorap2": {
	    	ContrastGridQueryViewHelper.setVisibleByHiddenExt(this.getView(), hiddenFlexsSet, PreviewStyleEnum.LISTSECOND);
	        this.openContrastStandardView(SalaryStdGridDisplayTypeEnum.GROUPITEMS);
	        break;
	    }
		}
	}
	
	private void openContrastStandardView(SalaryStdGridDisplayTypeEnum salaryStdGridDisplayTypeEnum) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String mainPageId = (String) parameter.getCustomParam("main_page");
        String mainId = (String) parameter.getCustomParam("main_id");
        // The cached standard data arrives as a JSON string in a custom parameter.
        String dataJson = (String) parameter.getCustomParam("hcdm_salarystandard_appcache");
        FormShowParameter formShow = new FormShowParameter();
        OpenStyle openStyle = new OpenStyle();
        openStyle.setTargetKey("contrastgridflex");
        openStyle.setShowType(ShowType.InContainer);
        formShow.setOpenStyle(openStyle);
        formShow.setFormId("hcdm_salarystdgridview");
        formShow.setCustomParam("main_page", mainPageId);
        formShow.setCustomParam("main_id", mainId);
		// If deserialization yields null, the child is opened without the
		// "hcdm_salarystandard_appcache" parameter.
		SalaryStandardEntryData entryData = SalaryStandardCacheHelper.deserializeWithUtils(dataJson, false, false);
		if (entryData != null) {
			DisplayParamEntity displayParam = entryData.getDisplayParam();
			// The chosen layout code is written into the copied display parameters and is also
			// passed separately as "DisplayStyle".
			displayParam.setDisplayGradeStyle(salaryStdGridDisplayTypeEnum.getCode());
			
			//查询视图设置属性，设置为不可用
			entryData.getViewControlParam().setCanEdit(0);
			
			// Only the local string is replaced, so this form's own show parameter keeps the
			// original JSON for later clicks.
			dataJson = SalaryStandardCacheHelper.serializeWithUtils(entryData);
			
			formShow.setCustomParam("hcdm_salarystandard_appcache", dataJson);
		}
		formShow.setCustomParam("DisplayStyle", salaryStdGridDisplayTypeEnum.getCode());
		// The grade-rank row index and range are forwarded unchanged, including when they are
		// null.
		formShow.setCustomParam("graderankrowindex", parameter.getCustomParam("graderankrowindex"));
		formShow.setCustomParam("graderankrange", parameter.getCustomParam("graderankrange"));
		this.getView().showForm(formShow);
	}
}
