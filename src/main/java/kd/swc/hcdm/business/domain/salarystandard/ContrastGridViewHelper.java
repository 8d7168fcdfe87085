/*
 * Builds the dynamic grid of the standard table's contrast view and its query panel.
 * createEntryApForGrid lays out the columns and registerPropertyForGrid adds a property under the
 * same key for each column, so both must get the same data to keep keys in step. Both go through
 * items and valueKey, which switch on whether only salary counts are shown. Those two decide which
 * items get a column and whether it holds a decimal salary count or an amount. createQueryPanel
 * and registerPropertyQueryPanel pair up the same way for the query fields, and
 * getPreviewQFilterWithExt gathers extension filters for those lookups.
 */
package kd.swc.hcdm.business.domain.salarystandard;

import kd.bos.entity.EntryType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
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
 * 对比列表的布局：各对照属性一列，薪等、薪档各一列，每个定调薪项目一列金额（仅显示薪点时，用薪点的项目一列薪点）
 */
public final class ContrastGridViewHelper {
    /**
     * Keys of the grade and rank text columns; the layout and the row type both use them, so one
     * key serves both.
     */
    public static final String GRADE = "dgff_text_grade";
    public static final String RANK = "dgff_text_rank";

    private ContrastGridViewHelper() {
    }

    /**
     * The amount key is formed from the item id; for example, item 1001 gives
     * dgdf_amount_1001_0_a. registerPropertyForGrid uses it directly for amount columns, and
     * valueKey falls back to it.
     */
    public static String amountKey(Long itemId) {
        return "dgdf_amount_" + itemId + "_0_a";
    }

    public static EntryAp createEntryApForGrid(EntityMetadata entityMetadata, SalaryStandardSmallEntryData stdData) {
        EntryAp ap = new EntryAp();
        ap.setKey("entryentity");
        // Contrast property columns come first, in the order of the contrast property list, keyed
        // by their property config id.
        for (ContrastPropEntity prop : stdData.getContrastPropEntities()) {
            ap.addColumn(ContrastDataPrepareContext.propKey(prop.getPropConfigId()), prop.getName(), TextEdit.class);
        }
        ap.addColumn(GRADE, "薪等", TextEdit.class);
        ap.addColumn(RANK, "薪档", TextEdit.class);
        // Item columns are keyed through valueKey, so they match the properties registered in
        // registerPropertyForGrid for the same display mode.
        for (SalaryStdItemEntity item : items(stdData)) {
            ap.addColumn(valueKey(stdData, item.getSalaryItemId()), item.getName(), FieldEdit.class);
        }
        return ap;
    }

    public static void registerPropertyForGrid(SalaryStandardSmallEntryData stdData, EntryType rowType) {
        for (ContrastPropEntity prop : stdData.getContrastPropEntities()) {
            // Properties are added in the same order and under the same keys as the columns of
            // createEntryApForGrid.
            rowType.addProperty(SalaryStandardViewHelper.init(new TextProp(), ContrastDataPrepareContext.propKey(prop.getPropConfigId()), "text", ""));
        }
        rowType.addProperty(SalaryStandardViewHelper.init(new TextProp(), GRADE, "text", ""));
        rowType.addProperty(SalaryStandardViewHelper.init(new TextProp(), RANK, "text", ""));
        for (SalaryStdItemEntity item : items(stdData)) {
            // In salary-count-only mode each listed item gets a decimal property with no default
            // under the salary count key. Otherwise it gets an amount property scaled to the
            // currency's amount precision.
            if (SalaryStandardViewHelper.onlySalaryCount(stdData)) {
                rowType.addProperty(SalaryStandardViewHelper.init(new DecimalProp(), valueKey(stdData, item.getSalaryItemId()), "decimal", null));
                continue;
            }
            AmountProp p = new AmountProp();
            // The scale is read from the standard's currency entity, so that entity must be
            // present whenever amounts are shown.
            p.setScale(stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision());
            rowType.addProperty(SalaryStandardViewHelper.init(p, amountKey(item.getSalaryItemId()), "amount", null));
        }
    }

    /** The items with a column: all, or those using salary counts when only salary counts show. */
    public static java.util.List<SalaryStdItemEntity> items(SalaryStandardSmallEntryData stdData) {
        // Salary-count-only mode keeps just the items whose salary count flag equals 1, in a new
        // list; otherwise the item list itself is returned.
        return SalaryStandardViewHelper.onlySalaryCount(stdData) ? stdData.getItemEntities().stream()
            .filter(i -> i.getItemIsUseSalaryCount() == 1).collect(java.util.stream.Collectors.toList()) : stdData.getItemEntities();
    }

    /** The column of an item: its salary count when only salary counts show, else its amount. */
    public static String valueKey(SalaryStandardSmallEntryData stdData, Long itemId) {
        // For example, item 1001 gives dgdf_decimal_1001_0_c in salary-count-only mode and
        // dgdf_amount_1001_0_a otherwise.
        return SalaryStandardViewHelper.onlySalaryCount(stdData) ? "dgdf_decimal_" + itemId + "_0_c" : amountKey(itemId);
    }

    /** The query panel: a multi-select field per contrast property. */
    public static kd.bos.metadata.form.container.FlexPanelAp createQueryPanel(EntityMetadata entityMetadata,
        kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData stdData) {
        kd.bos.metadata.form.container.FlexPanelAp panel = new kd.bos.metadata.form.container.FlexPanelAp();
        panel.setKey("querypanel");
        for (ContrastPropEntity prop : stdData.getContrastPropEntities()) {
            panel.addFieldItem(queryKey(prop.getPropConfigId()), prop.getName(), "mulbasedata");
        }
        return panel;
    }

    private static String queryKey(Long propId) {
        // The key is generated from the prefix dqpdf and the property config id;
        // registerPropertyQueryPanel uses the same key, which ties each panel field to its
        // property.
        return new kd.swc.hcdm.common.entity.salarystandard.DynamicCommonFieldIdGenerationParam("dqpdf", String.valueOf(propId)).generateKey();
    }

    /** A multi-basedata field per contrast property, on the base data of the property. */
    public static void registerPropertyQueryPanel(kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData stdData,
        kd.bos.entity.MainEntityType type) {
        for (ContrastPropEntity prop : stdData.getContrastPropEntities()) {
            String key = queryKey(prop.getPropConfigId());
            kd.bos.entity.property.MulBasedataProp field = new kd.bos.entity.property.MulBasedataProp();
            // The field and its inner basedata value both point at the base data entity of the
            // property, so the lookup lists that entity's records.
            field.init(key, "mulbasedata", prop.getEntityNumber(), null, null);
            // Each selected value is stored as a row of a type named after the field key, holding
            // an id and the basedata reference fbasedataid.
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rows = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(key);
            rows.addProperty(SalaryStandardViewHelper.init(new kd.bos.entity.property.FieldProp(), "id", "long", 0L));
            kd.bos.entity.property.BasedataProp value = new kd.bos.entity.property.BasedataProp();
            value.init("fbasedataid", "basedata", prop.getEntityNumber(), "FBASEDATAID", null);
            rows.addProperty(value);
            field.setItemType(rows);
            type.addProperty(field);
        }
    }

    /** The filters the contrast-property extension plug-ins add to the lookup of each property (scene "preview"). */
    public static java.util.Map<Long, java.util.List<kd.bos.orm.query.QFilter>> getPreviewQFilterWithExt(
        java.util.List<kd.sdk.swc.hcdm.common.dto.stdtab.ContrastPropConfigEntity> configs, kd.bos.form.IFormView view) {
        // The event carries the configs and the scene and is shared with the plug-in call; the
        // filters put on it are what the method returns.
        kd.sdk.swc.hcdm.business.extpoint.salarystd.event.OnGetCustomerQFilterEventArgs event =
            new kd.sdk.swc.hcdm.business.extpoint.salarystd.event.OnGetCustomerQFilterEventArgs(view);
        event.setPropCfgList(configs);
        event.setScene("preview");
        // The proxy is built with a default implementation of the extension interface, and
        // callAfter runs onGetCustomerQFilter on the plug-in. The lambda's null return is not
        // used.
        kd.hr.hbp.business.service.diff.HRPlugInProxyFactory.create(new kd.swc.hcdm.business.domain.salarystandard.matchprop.DefaultStdTableContrastPropExtPlugin(),
            kd.sdk.swc.hcdm.business.extpoint.salarystd.IStdTableContrastPropExtPlugin.class,
            "kd.sdk.swc.hcdm.business.extpoint.salarystd.IStdTableContrastPropExtPlugin", null).callAfter(p -> {
                p.onGetCustomerQFilter(event);
                return null;
            });
        return event.getCustomerQFilter();
    }
}
