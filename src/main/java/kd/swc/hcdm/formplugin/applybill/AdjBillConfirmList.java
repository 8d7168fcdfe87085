/*
 * Narrows the confirmation list to the page's bill (model field "billid") and to one tab by reading
 * the tab id from the model field "tabvalue" and adding a matching status filter. Each tab id maps to a fixed combination of confirm status,
 * send status and confirm type. Unknown ids fall back to a filter that matches every row.
 */
package kd.swc.hcdm.formplugin.applybill;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmConfirmType;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmFeedbackStatus;
import kd.swc.hcdm.business.domain.adjapplication.domain.adjapproval.enums.AdjConfirmSendStatus;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 调薪函确认-列表
 *
 */
public final class AdjBillConfirmList extends SWCDataBaseList {

	@Override
	public void setFilter(final SetFilterEvent e) {
		// Read on every filter pass, so a changed tab value takes effect on the next refresh.
		final String tabValue = this.getModel().getDataEntity().getString("tabvalue");
		e.addCustomQFilter(this.getQFilter(tabValue));
		// The confirmations of the page's bill only, as its counts are.
		e.addCustomQFilter(new QFilter("bizbillid", "=", this.getModel().getDataEntity().getLong("billid")));
	}

	// 根据tabvalue模型数据设置过滤条件
	private QFilter getQFilter(final String tabValue){
		QFilter filter;
		// tabValue must be non-null, because a switch on a null String throws
		// NullPointerException.
		switch(tabValue){
		case "tab_all":
			// The condition "1" = 1 is always true, so the list shows every row.
			filter = new QFilter("1","=",1);
			break;
		// 待发送状态：确认状态是待确认，发送状态是待发送
		case "tab_waitsend":
			filter = new QFilter("confirmstatus", "=", AdjConfirmFeedbackStatus.NOT_CONFIRM.getCode());
			filter.and(new QFilter("sendstatus", "=", AdjConfirmSendStatus.NOT_SENT.getCode()));
			break;
		// 已发送状态：确认类型不是线下确认，发送状态是已发送
		case "tab_hassent":
			// Sent rows whose confirm type is offline are excluded, so they appear only under
			// tab_offlineconfirm.
			filter = new QFilter("confirmtype", "!=", AdjConfirmConfirmType.OFF_LINE.getCode());
			filter.and(new QFilter("sendstatus", "=", AdjConfirmSendStatus.HAS_SENT.getCode()));
			break;
		// 线下确认状态：确认类型是线下确认，确认状态是已确认
		case "tab_offlineconfirm":
			filter = new QFilter("confirmtype", "=", AdjConfirmConfirmType.OFF_LINE.getCode());
			filter.and(new QFilter("confirmstatus", "=", AdjConfirmFeedbackStatus.CONFIRMED.getCode()));
			break;
		default:
			// Any other id, including an empty one, behaves like tab_all.
			filter = new QFilter("1","=",1);
			break;
		}
		return filter;
	}
}
