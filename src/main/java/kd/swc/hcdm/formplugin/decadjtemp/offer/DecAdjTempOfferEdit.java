/*
 * Before data binding, always sets isuseadjfile to true, so the offer form defaults to working
 * with the adjustment file.
 */
package kd.swc.hcdm.formplugin.decadjtemp.offer;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.swc.hcdm.common.constants.DecAdjTempConstants;

public class DecAdjTempOfferEdit extends AbstractBasePlugIn implements DecAdjTempConstants {

    @Override
    public void beforeBindData(EventObject evt) {
        // 默认使用调薪档案
        getModel().setValue("isuseadjfile", true);
    }
}
