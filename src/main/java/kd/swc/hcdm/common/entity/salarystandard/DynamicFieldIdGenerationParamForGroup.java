/*
 * Key layout is prefix_type_item_rank_kind, and the type is derived from the kind. parseFrom reads
 * the item, rank and kind and recomputes the type, so the type part of the key is never trusted.
 * findValueFieldProperty turns a salary-point column into its amount sibling.
 */
package kd.swc.hcdm.common.entity.salarystandard;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 按项目分组的标准表数据列：一个定调薪项目在一个薪档（无薪档为 0）上的金额列（a）或薪点列（c）
 */
public class DynamicFieldIdGenerationParamForGroup extends BaseDynamicGridFieldIdGenerationParam {
    public static final String AMOUNT = "a";
    public static final String SALARY_COUNT = "c";

    private Long itemId;
    private Long rankId;
    private String valueKind;

    public DynamicFieldIdGenerationParamForGroup(String prefix, Long itemId, Long rankId, String valueKind) {
        // Any kind other than "c", null included, gets the "amount" type.
        super(prefix, SALARY_COUNT.equals(valueKind) ? "decimal" : "amount");
        this.itemId = itemId;
        this.rankId = rankId;
        this.valueKind = valueKind;
    }

    public static DynamicFieldIdGenerationParamForGroup parseFrom(String key) {
        String[] parts = key.split("_");
        // "dgdf_decimal_201_401_c" gives item 201, rank 401, kind "c". A key with fewer than five
        // parts throws ArrayIndexOutOfBoundsException.
        return new DynamicFieldIdGenerationParamForGroup(parts[0], Long.valueOf(parts[2]), Long.valueOf(parts[3]), parts[4]);
    }

    @Override
    public String generateKey() {
        return super.generateKey() + "_" + itemId + "_" + rankId + "_" + valueKind;
    }

    public Long getItemId() {
        return itemId;
    }

    /** The rank of the column, null for an item without ranks. */
    public Long getRankId() {
        // Rank 0 reads back as null. A rankId built as null fails here when it is unboxed.
        return rankId == 0L ? null : rankId;
    }

    public boolean isSalaryCountField() {
        return SALARY_COUNT.equals(valueKind);
    }

    /** The amount column of the same item and rank, or null. */
    public IDataEntityProperty findValueFieldProperty(List<IDataEntityProperty> properties) {
        // Rebuilt with the same prefix, item and rank. For an amount column this finds the column
        // itself.
        String key = new DynamicFieldIdGenerationParamForGroup(prefix, itemId, rankId, AMOUNT).generateKey();
        return properties.stream().filter(p -> key.equals(p.getName())).findFirst().orElse(null);
    }

    /** The value slot of the column: 0 the amount, 1 the salary points. */
    public int getSeq() {
        return isSalaryCountField() ? 1 : 0;
    }
}
