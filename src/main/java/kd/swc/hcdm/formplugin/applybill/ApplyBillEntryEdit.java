/*
 * Configures the salary adjustment entry grid and its salary grade and salary rank lookups. When
 * the grid binds data, the previous-value columns get localized headers. Before a grade or rank
 * lookup opens, the plugin reads the organization, match type, grade/rank range JSON and several
 * referenced records from the model. It passes their ids to CommonHcdmBizHelper, which builds the
 * query filter. Loading or copying a bill sets the MODEL_BOSENTRYSERVERFILTERSORT context variable
 * to true.
 */
package kd.swc.hcdm.formplugin.applybill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;

public final class ApplyBillEntryEdit extends AbstractFormPlugin implements BeforeF7SelectListener, EntryGridBindDataListener {

	private static final Log LOGGER = LogFactory.getLog(ApplyBillEntryEdit.class);

	@Override
	public void beforeBindData(EventObject evt) {
		// Attaches this plugin as the grid's data-bind listener before binding, so
		// entryGridBindData fires when the rows are bound.
		EntryGrid entryGrid=this.getControl("applybillent");
		entryGrid.addDataBindListener(this);
	}

	@Override
	public void loadData(LoadDataEventArgs e) {
		super.loadData(e);
		// Sets the flag after the base load, so a bill opened from storage carries it;
		// afterCopyData sets the same flag for the copy path.
		this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
	}
	
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
	}

	@Override
	public void registerListener(EventObject e) {
		// Both lookups share one handler, beforeF7Select, which tells them apart by property name.
		BasedataEdit gradEdit = this.<BasedataEdit> getControl("salarygrade");
		BasedataEdit rankEdit = this.<BasedataEdit> getControl("salaryrank");

		// 薪等F7选单事件
		gradEdit.addBeforeF7SelectListener(this);
		// 薪档F7选单事件
		rankEdit.addBeforeF7SelectListener(this);
		
		// Adds the same data-bind registration that beforeBindData makes.
		EntryGrid entryGrid=this.getControl("applybillent");
		entryGrid.addDataBindListener(this);
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent evt) {
		EntryGrid entryGrid=this.getControl("applybillent");
		// The getControl result is checked before use, so headers are set only when the
		// applybillent grid exists on this form.
		if(entryGrid!=null){
			// Headers are reset from resource keys on every bind. The Chinese text is the fallback
			// when no translation exists for the current language.
			entryGrid.setColumnProperty("precurrency", "header",
				ResManager.loadKDString("币种", "ApplyBillFormUtils_9", "swc-hcdm-formplugin", new Object[0]));
			entryGrid.setColumnProperty("prefrequency", "header",
				ResManager.loadKDString("频度", "ApplyBillFormUtils_10", "swc-hcdm-formplugin", new Object[0]));
			entryGrid.setColumnProperty("presalarygrade", "header",
				ResManager.loadKDString("薪等", "ApplyBillFormUtils_11", "swc-hcdm-formplugin", new Object[0]));
			entryGrid.setColumnProperty("presalaryrank", "header",
				ResManager.loadKDString("薪档", "ApplyBillFormUtils_12", "swc-hcdm-formplugin", new Object[0]));
			entryGrid.setColumnProperty("pregraderankshow", "header",
				ResManager.loadKDString("薪等薪档区间", "ApplyBillFormUtils_13", "swc-hcdm-formplugin", new Object[0]));
			entryGrid.setColumnProperty("preamount", "header",
				ResManager.loadKDString("金额", "ApplyBillFormUtils_14", "swc-hcdm-formplugin", new Object[0]));
			entryGrid.setColumnProperty("presalarypercent", "header",
				ResManager.loadKDString("薪酬比率（CR）", "ApplyBillFormUtils_15", "swc-hcdm-formplugin", new Object[0]));
			entryGrid.setColumnProperty("presalaryseeprate", "header",
				ResManager.loadKDString("薪酬渗透率（PR）", "ApplyBillFormUtils_16", "swc-hcdm-formplugin", new Object[0]));
			entryGrid.setColumnProperty("presalarystdv", "header",
				ResManager.loadKDString("薪酬标准表版本", "ApplyBillFormUtils_17", "swc-hcdm-formplugin", new Object[0]));
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Dispatches on the field's property name. Lookups on any other field pass through with no
		// extra filter.
		String key = beforeF7SelectEvent.getProperty().getName();
		switch (key) {
		case "salarygrade":
			addGradeOrRankF7Filter(beforeF7SelectEvent, true);
			break;
		case "salaryrank":
			addGradeOrRankF7Filter(beforeF7SelectEvent, false);
			break;
		default:
			break;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
	}

	/**
	 * @Description: 薪等薪档F7添加过滤
	 * @param beforeF7SelectEvent
	 * @param isGrade true代表F7选单是薪等，false代表F7选单是薪档
	 */
	private void addGradeOrRankF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, boolean isGrade) {
		// 组织
		long orgId = this.getModel().getDataEntity().getLong("org.id");
		// 匹配方式
		String matchType = (String) this.getModel().getValue("matchtype");
		// 薪等薪档默认构成区间
		String grandRankRangeJson = (String) this.getModel().getValue("graderankrange");
		DynamicObject stdv = (DynamicObject) this.getModel().getValue("salarystdv");
		DynamicObject item = (DynamicObject) this.getModel().getValue("standarditem");
		DynamicObject stdScmV = (DynamicObject) this.getModel().getValue("stdscmv");
		DynamicObject grade = (DynamicObject) this.getModel().getValue("salarygrade");
		DynamicObject country = (DynamicObject) this.getModel().getValue("country");

		// Every id starts at 0 and keeps it when its reference is empty. For example, with no
		// salarystdv chosen, stdTableId reaches the helper as 0.
		long stdScmVId = 0L;
		long stdTableId = 0L;
		long standardItemId = 0L;
		long gradeId = 0L;
		long countryId = 0L;
		if (stdv != null) {
			stdTableId = stdv.getLong("id");
		}
		if (item != null) {
			standardItemId = item.getLong("id");
		}
		if (stdScmV != null) {
			stdScmVId = stdScmV.getLong("id");
		}
		if (grade != null) {
			gradeId = grade.getLong("id");
		}
		if (country != null) {
			countryId = country.getLong("id");
		}

		// Both filters are appended to the event's custom filter list rather than replacing it.
		// Only the rank filter also receives gradeId, the id of the currently selected grade, or 0
		// when none is chosen.
		if (isGrade) {
			beforeF7SelectEvent.getCustomQFilters().add(
					CommonHcdmBizHelper.getSalaryGradeFilter(matchType, stdTableId, standardItemId, grandRankRangeJson, orgId, stdScmVId, countryId));
		} else {
			beforeF7SelectEvent.getCustomQFilters().add(
					CommonHcdmBizHelper.getSalaryRankFilter(matchType, stdTableId, standardItemId, grandRankRangeJson, gradeId, orgId, stdScmVId, countryId));
		}
	}

}
