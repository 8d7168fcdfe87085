/*
 * Shows the confirmation state of one adjustment bill: it reads the bill id from the show
 * parameters, stores it in the model field "billid", and fills four feedback labels and a four-tab
 * listbox from one count map returned by the service. Clicking a tab writes its id into the model
 * field "tabvalue" and invokes "refresh"; the list plugin in this document filters on a field of
 * the same name. The operations "donothing_update" and "donothing_updatelist" redo the counts or
 * re-show the embedded list form, and rely on "billid" having been set in beforeBindData.
 */
package kd.swc.hcdm.formplugin.applybill;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.Label;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.DomainFactory;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmConfirmType;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmSendStatus;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;

import org.apache.commons.collections.MapUtils;

/**
 * 调薪申请单-调薪函确认单据表单插件
 *
 */
public final class AdjAndConfirmPlugin extends AbstractFormPlugin implements ListboxClickListener {

	/**
	 * Key of the tab listbox; registerListener uses it to attach the click listener and
	 * refreshSendStatistic uses it to add the items.
	 */
	private static final String CONTROL_KEY_ENTRYLISTBOX = "listboxap";

	/**
	 * The service is fetched once per plugin instance and supplies the count map keyed by "total",
	 * "confirmed", "unconfirmed", "refused", "notsent", "hassent" and "offlineconfirmed".
	 */
	private AdjApprovalApplicationService adjApprovalApplicationService = (AdjApprovalApplicationService) DomainFactory.getInstance(AdjApprovalApplicationService.class);

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// Without this registration listboxClick is never called, and clicking a tab would not
		// refilter the list.
		final Listbox listbox = this.<Listbox>getControl(CONTROL_KEY_ENTRYLISTBOX);
		listbox.addListboxClickListener(this);
	}

	@Override
	public void beforeBindData(final EventObject e) {
		super.beforeBindData(e);
		final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// A missing "billid" becomes 0L, and that value is still written to the model and passed
		// to the service.
		final Long billId = MapUtils.getLong(customParams, "billid", 0L);
		this.getModel().setValue("billid", billId);
		this.getView().updateView("billid");

		// Both refresh methods read the same map, so the labels and the tab counts come from one
		// service call.
		final Map<String, Integer> confirmStatisticMap = this.adjApprovalApplicationService.getEmployeeConfirmStatusNumber(billId);
		this.refreshFeedbackStatistic(confirmStatisticMap);
		this.refreshSendStatistic(confirmStatisticMap);
	}

	@Override
	public void listboxClick(final ListboxEvent listboxEvent) {
		final String tabKey = listboxEvent.getItemId();
		// All four ids built in refreshSendStatistic start with "tab_", so every generated tab
		// passes; any other item id is ignored.
		if (tabKey.startsWith("tab_")){
			// 记录当前选中的页签
			this.cacheListBoxActive(tabKey);
			// 刷新列表，按页签重新过滤
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final FormOperate formOperate = (FormOperate) args.getSource();
		final String key = formOperate.getOperateKey();

		if("donothing_update".equals(key)){
			// Reads the bill id back from the model because the show parameters are only consulted
			// in beforeBindData.
			final Map<String, Integer> confirmStatisticMap = this.adjApprovalApplicationService.getEmployeeConfirmStatusNumber(this.getModel().getDataEntity().getLong("billid"));
			this.refreshFeedbackStatistic(confirmStatisticMap);
			this.refreshSendStatistic(confirmStatisticMap);
		}

		if("donothing_updatelist".equals(key)){
			final EmbedForm embedFormAp = (EmbedForm)this.getView().getControl("embedFormAp");
			embedFormAp.showForm();
		}
	}

	/*
	 * 把页签编码缓存到模型中
	 */
	private void cacheListBoxActive(final String tabKey) {
		// Stored as a model value, not a page cache entry, despite the method name.
		this.getModel().setValue("tabvalue", tabKey);
	}

	/*
	 * 获取模型中缓存的页签编码
	 */
	private String getListBoxActiveFromCache() {
		return this.getModel().getDataEntity().getString("tabvalue");
	}

	/*
	 * 刷新反馈信息统计结果
	 */
	private void refreshFeedbackStatistic(final Map<String, Integer> confirmStatisticMap) {
		final Label feedbackTotal = (Label) this.getView().getControl("feedback_total");
		final Label feedbackConfirmAgree = (Label) this.getView().getControl("feedback_confirmed");
		final Label feedbackUnconfirmed = (Label) this.getView().getControl("feedback_unconfirmed");
		final Label feedbackRefuse = (Label) this.getView().getControl("feedback_refused");

		// A missing "total" counts as 0. With 0 the toolbar "advcontoolbarap" is hidden, and with
		// 5 it is shown.
		final Integer total = confirmStatisticMap.getOrDefault("total", 0);
		if(total == 0){
			this.getView().setVisible(Boolean.FALSE,new String[] {"advcontoolbarap"});
		}else{
			this.getView().setVisible(Boolean.TRUE,new String[] {"advcontoolbarap"});
		}

		feedbackTotal.setText(total.toString());
		// Each missing key is displayed as "0", so the labels always receive text.
		feedbackConfirmAgree.setText(confirmStatisticMap.getOrDefault("confirmed", 0).toString());
		feedbackUnconfirmed.setText(confirmStatisticMap.getOrDefault("unconfirmed", 0).toString());
		feedbackRefuse.setText(confirmStatisticMap.getOrDefault("refused", 0).toString());
	}

	/*
	 * 刷新发送统计结果
	 */
	private void refreshSendStatistic(final Map<String, Integer> sentStatistic) {
		// 封装ListBoxItem
		// 全部,
		// 待发送(xx),
		// 已发送(xx),
		// 线下确认(xx)

		if (MapUtils.isEmpty(sentStatistic)) {
			// For a null or empty map no tabs are added, and the listbox keeps whatever items it
			// already has.
			return;
		}

		// 获取各项数据
		final Integer waitSent = sentStatistic.get("notsent");
		final Integer hasSent = sentStatistic.get("hassent");
		final Integer offlineConfirm = sentStatistic.get("offlineconfirmed");

		final String allName = ResManager.loadKDString("全部", "AdjConfirmEdit_0", "swc-hcdm-formplugin", new Object[0]);
		final String waitSendName = AdjConfirmSendStatus.NOT_SENT.getNameParam().loadKDString();
		final String hasSentName = AdjConfirmSendStatus.HAS_SENT.getNameParam().loadKDString();
		final String offlineConfirmName = AdjConfirmConfirmType.OFF_LINE.getNameParam().loadKDString();
		// These tab ids are the exact keys matched by the switch in AdjBillConfirmList, so
		// renaming one here means changing it there as well.
		final ListboxItem tab1 = new ListboxItem("tab_all", allName);
		// A count of 3 gives the status name followed by "(3)". MessageFormat applies locale
		// grouping, so 1234 becomes "(1,234)".
		final ListboxItem tab2 = new ListboxItem("tab_waitsend", MessageFormat.format(waitSendName + "({0})",waitSent));
		final ListboxItem tab3 = new ListboxItem("tab_hassent", MessageFormat.format(hasSentName + "({0})",hasSent));
		final ListboxItem tab4 = new ListboxItem("tab_offlineconfirm", MessageFormat.format(offlineConfirmName + "({0})",offlineConfirm));

		final List<ListboxItem> itemlist = new ArrayList<>();
		itemlist.add(tab1);
		itemlist.add(tab2);
		itemlist.add(tab3);
		itemlist.add(tab4);

		final Listbox tabEntry = this.<Listbox>getControl(CONTROL_KEY_ENTRYLISTBOX);
		tabEntry.addItems(itemlist);
	}

}
