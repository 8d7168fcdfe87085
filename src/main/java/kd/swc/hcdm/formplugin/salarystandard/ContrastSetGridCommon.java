/*
 * Base plugin for comparison-setting forms that open from a parent salary-standard form.
 * getParentView turns a vanished parent into a localized business exception. setEntryContent fills
 * grid rows from the parent model's contrast properties, grades and ranks, merged with the given
 * comparison row data. completeFieldEdit rebuilds the column editors from
 * "hcdm_contrastsetgridview" metadata and appends them to the form's existing "entryentity" grid.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastRowDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.swc.hcdm.business.domain.salarystandard.ContrastRelationSettingGridHelper;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;

public class ContrastSetGridCommon extends AbstractFormPlugin {
	protected IFormView getParentView() {
		IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			// The message asks the user to leave and retry, because the parent page has expired.
			throw new KDBizException(ResManager.loadKDString("父页面已失效，请退出后重试。", "EntityConverter_3", "swc-hcdm-business", new Object[0]));
		}

		return parentView;
	}

	protected void setEntryContent(DynamicObjectCollection rows, List<ContrastRowDataEntity> contrastDataList) {
		// Only the "contrastps", "gradeentry" and "rankentry" entries are read from the parent's
		// data entity.
		SalaryStandardEntryData stdData = EntityConverter
				.fetchEntityFromModelWithEntryName(getParentView().getModel().getDataEntity(true),
						new String[] { "contrastps", "gradeentry", "rankentry" });
		ContrastRelationSettingGridHelper.setFormDataForSettingForm(rows, stdData.getGradeEntities(),
				stdData.getRankEntities(), stdData.getContrastPropEntities(), contrastDataList,
				stdData.getStdBaseEntity());
	}

	protected void completeFieldEdit() {
		// Without cached standard data, no editors are added.
		SalaryStandardEntryData stdData = SalaryStandardCacheHelper.getEntryData(getView().getFormShowParameter().getParentPageId(), false);
		if (stdData == null) {
			return;
		}
		
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(
				MetadataDao.getIdByNumber("hcdm_contrastsetgridview", MetaCategory.Entity), MetaCategory.Entity);
		EntryAp entryAp = ContrastRelationSettingGridHelper.createEntryApForSettingForm(entityMetadata,
				stdData.getStdBaseEntity(), stdData.getContrastPropEntities());

		// The grid must already exist on this view, because the runtime editors are appended to
		// its items.
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");

		List<Control> controlList = ((Container) entryAp.buildRuntimeControl()).getItems();
		for (Control controlAp : controlList) {
			// TextEdit columns are skipped. Every other control gets this view before it joins the
			// grid.
			if (controlAp instanceof TextEdit) {
				continue;
			}

			controlAp.setView(this.getView());
			entryGrid.getItems().add(controlAp);
		}
	}
}
