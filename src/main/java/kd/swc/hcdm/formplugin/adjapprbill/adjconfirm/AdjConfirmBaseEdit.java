/*
 * Supplies default methods for confirmation edit plugins. openPrintSetting shows the
 * "bos_printsetting" form modally for "hcdm_decadjconfirm", attaches AdjPrintSettingPlugin and
 * uses the caller's close callback. preCacheService reads the static "distributeCache" field of
 * PrintServiceImp by reflection. It then stores "true" under a key built from the print service id
 * of the given cloud printer.
 */
package kd.swc.hcdm.formplugin.adjapprbill.adjconfirm;

import java.lang.reflect.Field;
import java.text.MessageFormat;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.print.PrintServiceImp;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public interface AdjConfirmBaseEdit {

    final static Log logger = LogFactory.getLog(AdjConfirmBaseEdit.class);

    String PRINT_SETTING_CLOSE = "print_setting_close";

    /**
     * 打开打印配置
     */
    default void openPrintSetting(IFormView view, CloseCallBack callBack) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bos_printsetting");
        param.setCustomParam("formid", "hcdm_decadjconfirm");
        param.setCustomParam("formtype", IFormView.class.getSimpleName());
        param.addCustPlugin(AdjPrintSettingPlugin.class.getName());
        param.setCloseCallBack(callBack);
        view.showForm(param);
    }

    default void preCacheService(Object printId) {
        DistributeSessionlessCache cache = null;
        try {
            Field distributeCache = PrintServiceImp.class.getDeclaredField("distributeCache");
            if (distributeCache != null) {
                ReflectionUtils.makeAccessible(distributeCache);
                // For a static field, Field.get ignores its argument, so passing the class object
                // still yields the shared cache.
                cache = (DistributeSessionlessCache) distributeCache.get(PrintServiceImp.class);
            }
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(e, new ErrorCode("", "preCacheService error"));
        }
        if (cache != null) {
            // A null result, meaning no printer with this id, leaves the cache untouched.
            DynamicObject result = BusinessDataServiceHelper.loadSingle(printId, "bos_cloudprinter", "id,serviceid");
            if (result != null) {
                // Reads the id of the referenced service: a service id of 42 yields the key
                // "PrintServiceId:42".
                long serviceId = result.getLong("serviceid.id");
                String cacheKey = "PrintServiceId:" + serviceId;
                cache.put(cacheKey, "true");
                // Logs the value read back from the cache right after the put.
                logger.info(MessageFormat.format("flag key = {0},value = {1}", cacheKey, cache.get(cacheKey)));
            }
        }
    }
}
