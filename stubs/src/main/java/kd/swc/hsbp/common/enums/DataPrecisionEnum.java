/* Stand-in for the platform: the preset data precisions (hsbs_dataprecision), by scale. */
package kd.swc.hsbp.common.enums;

public enum DataPrecisionEnum {
    ZERO(0, 1010L), ONE(1, 1020L), TWO(2, 1030L), THREE(3, 1040L), FOUR(4, 1050L), FIVE(5, 1060L), SIX(6, 1070L);

    private final int scale;
    private final Long id;

    DataPrecisionEnum(int scale, Long id) {
        this.scale = scale;
        this.id = id;
    }

    public static Long getIdByScale(int scale) {
        for (DataPrecisionEnum e : values()) {
            if (e.scale == scale) {
                return e.id;
            }
        }
        return null;
    }
}
