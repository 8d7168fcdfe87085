package kd.swc.hcdm.business.domain.salarystandard;

import kd.bos.entity.EntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardSmallEntryData;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdItemEntity;
import kd.swc.hcdm.business.domain.salarystandard.grid.ContrastDataPrepareContext;

/**
 * 对比列表的布局：各对照属性一列，薪等、薪档各一列，每个定调薪项目一列金额
 */
public final class ContrastGridViewHelper {
    public static final String GRADE = "dgff_text_grade";
    public static final String RANK = "dgff_text_rank";

    private ContrastGridViewHelper() {
    }

    public static String amountKey(Long itemId) {
        return "dgdf_amount_" + itemId + "_0_a";
    }

    public static EntryAp createEntryApForGrid(EntityMetadata entityMetadata, SalaryStandardSmallEntryData stdData) {
        EntryAp ap = new EntryAp();
        ap.setKey("entryentity");
        for (ContrastPropEntity prop : stdData.getContrastPropEntities()) {
            ap.addColumn(ContrastDataPrepareContext.propKey(prop.getPropConfigId()), prop.getName(), TextEdit.class);
        }
        ap.addColumn(GRADE, "薪等", TextEdit.class);
        ap.addColumn(RANK, "薪档", TextEdit.class);
        for (SalaryStdItemEntity item : stdData.getItemEntities()) {
            ap.addColumn(amountKey(item.getSalaryItemId()), item.getName(), FieldEdit.class);
        }
        return ap;
    }

    public static void registerPropertyForGrid(SalaryStandardSmallEntryData stdData, EntryType rowType) {
        for (ContrastPropEntity prop : stdData.getContrastPropEntities()) {
            rowType.addProperty(SalaryStandardViewHelper.init(new TextProp(), ContrastDataPrepareContext.propKey(prop.getPropConfigId()), "text", ""));
        }
        rowType.addProperty(SalaryStandardViewHelper.init(new TextProp(), GRADE, "text", ""));
        rowType.addProperty(SalaryStandardViewHelper.init(new TextProp(), RANK, "text", ""));
        for (SalaryStdItemEntity item : stdData.getItemEntities()) {
            AmountProp p = new AmountProp();
            p.setScale(stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision());
            rowType.addProperty(SalaryStandardViewHelper.init(p, amountKey(item.getSalaryItemId()), "amount", null));
        }
    }
}
