/*
 * Adds hyperlink handling to the applybillent grid of this list. Clicking an adjfile cell opens
 * hcdm_adjsalaryfileview in a new main tab in view mode. The row's adjustment file id is passed
 * both as key_custom_param_fileid and as mainDataId, with hcdm_adjfileinfo as the main entity
 * number.
 */
package kd.swc.hcdm.formplugin.applybill;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.swc.hcdm.business.domain.salaryadjfile.AdjFileFormHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class ApplyBillEntryLinkPlugin extends SWCDataBaseList implements HyperLinkClickListener {

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		EntryGrid entryGrid=this.getControl("applybillent");
		entryGrid.addHyperClickListener(this);
	}
	

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		// Clicks on any other field are ignored.
		if("adjfile".equals(fieldName)) {
			openAdjFileInfoPage(event);
		}
		
	}

	
	/**
	 * @Description: 打开明细行对应的调薪档案查看页面
	 * @param event
	 */
	private void openAdjFileInfoPage(HyperLinkClickEvent event) {
		int rowIndex = event.getRowIndex();
		// Reads the id from the clicked row. If the row has no file, getLong yields 0, which is
		// still passed on as "0".
		Long adjFileId = getModel().getEntryRowEntity("applybillent",rowIndex).getLong("adjfile.id");
	    FormShowParameter showParameter = new FormShowParameter();
	    showParameter.setFormId("hcdm_adjsalaryfileview");
	    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	    showParameter.setCustomParam("key_custom_param_fileid", String.valueOf(adjFileId));
	    showParameter.setCustomParam("isFromAdjFIle", "true");
	    showParameter.setCustomParam("mainEntityNumber", "hcdm_adjfileinfo");
	    showParameter.setCustomParam("mainDataId", String.valueOf(adjFileId));
	    showParameter.setStatus(OperationStatus.VIEW);
	    // The caption from AdjFileFormHelper is used only when it is non-empty; otherwise the form
	    // keeps its default title.
	    String adjFileCaption = AdjFileFormHelper.getAdjFileCaption(adjFileId);
	    if (SWCStringUtils.isNotEmpty(adjFileCaption)) {
	        showParameter.setCaption(adjFileCaption);
	    }
	    this.getView().showForm(showParameter);
	}
	

}
