/*
 * Mutable header of a standard table, holding its identity, type, country, currency, frequency and
 * the settings its amounts use. getCurrencyEntity bundles the currency id, name and sign with this
 * table's scale into a CurrencyEntity, so the scale set here becomes the currency's amount
 * precision. The rank flag is an int read as a boolean by isUseSalaryRank.
 */
package kd.sdk.swc.hcdm.common.dto.stdtab;

import java.math.BigDecimal;
import kd.sdk.swc.hcdm.common.enums.SalaryStandardTypeEnum;

/**
 * 标准表表头
 */
public class SalaryStandardBaseEntity {
    private Long id;
    private String number;
    private String name;
    private SalaryStandardTypeEnum type;
    private Long countryId;
    private Long currencyId;
    private String currencyName;
    private String frequencyName;
    /**
     * Defaults to 2 when never set and is passed unchanged as amtPrecision. For example, scale 4
     * gives a CurrencyEntity whose getAmtPrecision() is 4.
     */
    private int scale = 2;
    /**
     * These are int flags rather than booleans, and they default to 0.
     */
    private int isUseSalaryCount;
    private int isUseSalaryRank;
    /**
     * Null until set, since nothing here derives it from other fields.
     */
    private BigDecimal salaryCountAmount;
    private StdCalculationMethodEntity calcMethodEntity;
    /**
     * Starts as an empty holder rather than null, so getGradeRankSeqMapEntity().getDbValue() does
     * not throw on a new header but returns null. The setter can still replace it with null.
     */
    private GradeRankSeqMapEntity gradeRankSeqMapEntity = new GradeRankSeqMapEntity();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SalaryStandardTypeEnum getType() {
        return type;
    }

    public void setType(SalaryStandardTypeEnum type) {
        this.type = type;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public String getFrequencyName() {
        return frequencyName;
    }

    public void setFrequencyName(String frequencyName) {
        this.frequencyName = frequencyName;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getIsUseSalaryCount() {
        return isUseSalaryCount;
    }

    public void setIsUseSalaryCount(int isUseSalaryCount) {
        this.isUseSalaryCount = isUseSalaryCount;
    }

    public int getIsUseSalaryRank() {
        return isUseSalaryRank;
    }

    public void setIsUseSalaryRank(int isUseSalaryRank) {
        this.isUseSalaryRank = isUseSalaryRank;
    }

    public BigDecimal getSalaryCountAmount() {
        return salaryCountAmount;
    }

    public void setSalaryCountAmount(BigDecimal salaryCountAmount) {
        this.salaryCountAmount = salaryCountAmount;
    }

    public StdCalculationMethodEntity getCalcMethodEntity() {
        return calcMethodEntity;
    }

    public void setCalcMethodEntity(StdCalculationMethodEntity calcMethodEntity) {
        this.calcMethodEntity = calcMethodEntity;
    }

    public GradeRankSeqMapEntity getGradeRankSeqMapEntity() {
        return gradeRankSeqMapEntity;
    }

    public void setGradeRankSeqMapEntity(GradeRankSeqMapEntity gradeRankSeqMapEntity) {
        this.gradeRankSeqMapEntity = gradeRankSeqMapEntity;
    }

    /** The currency of the table, with the precision its amounts use. */
    public CurrencyEntity getCurrencyEntity() {
        // Builds a new CurrencyEntity on each call from the current fields, so later setter calls
        // do not change one already returned.
        return new CurrencyEntity(currencyId, currencyName, scale, currencySign);
    }

    /** 标准表的币别与金额精度 */
    public static class CurrencyEntity {
        private final Long id;
        private final String name;
        private final int amtPrecision;

        private final String sign;

        public CurrencyEntity(Long id, String name, int amtPrecision, String sign) {
            this.sign = sign;
            this.id = id;
            this.name = name;
            this.amtPrecision = amtPrecision;
        }

        public Long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getAmtPrecision() {
            return amtPrecision;
        }

        /** The currency sign, empty when the currency has none. */
        public String getSign() {
            // Turning null into an empty string lets callers put the sign before an amount without
            // a null check.
            return sign == null ? "" : sign;
        }
    }

    /**
     * getCurrencyEntity reads this field, and only CurrencyEntity.getSign maps null to an empty
     * string; getCurrencySign here still returns null.
     */
    private String currencySign;

    public String getCurrencySign() {
        return currencySign;
    }

    public void setCurrencySign(String currencySign) {
        this.currencySign = currencySign;
    }

    /**
     * Only the value 1 counts as true. For example, 1 gives true, while 0, -1 or 2 give false.
     */
    public boolean isUseSalaryRank() {
        return isUseSalaryRank == 1;
    }
}
