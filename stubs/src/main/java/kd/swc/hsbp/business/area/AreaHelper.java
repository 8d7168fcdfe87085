/* Stand-in for the platform: area checks: a general area, or a country given. */
package kd.swc.hsbp.business.area;


import kd.bos.dataentity.entity.DynamicObject;

public final class AreaHelper {
    private AreaHelper() {
    }

    public static boolean checkArea(DynamicObject data) {
        String areaType = data.getString("areatype");
        return "1".equals(areaType) || "2".equals(areaType) && data.getLong("billcountry.id") != 0L;
    }
}
