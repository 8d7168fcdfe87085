/*
 * Finds the salary standard data a grid view should show and fills grid rows from it.
 * getStdTabFromCache tries three sources in turn, stopping at the first that yields data: the
 * serialized "hcdm_salarystandard_appcache" custom parameter, then the cache keyed by the
 * "main_page" custom parameter, then a fresh load of the record named by "main_id".
 * setEntryContent uses the permission-checked, inflated form of that lookup and then rounds every
 * row's amounts to the currency precision.
 */
package kd.swc.hcdm.formplugin.salarystandard;

import com.google.common.collect.Sets;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStandardEntryData;
import kd.sdk.swc.hcdm.common.enums.SalaryStdGridDisplayTypeEnum;
import kd.swc.hcdm.business.domain.salarystandard.EntityConverter;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardCacheHelper;
import kd.swc.hcdm.business.domain.salarystandard.SalaryStandardViewHelper;
import kd.swc.hcdm.business.domain.stdapplication.service.SalaryStdApplicationService;

import org.apache.commons.lang3.StringUtils;

public abstract class SalaryStandardGridViewCommonFormPlugin extends SalaryStandardBaseEdit {

    /**
     * Returns null when the parameter is absent, and throws ClassCastException if a non-String
     * value was stored under "main_page".
     */
    protected String getMainPage(FormShowParameter source) {
        Object mainPage = source.getCustomParam("main_page");
        return (String) mainPage;
    }


    /**
     * 设置网格数据
     */
    protected void setEntryContent(DynamicObjectCollection rows) {
        // Rows are cleared before the lookup, so when no standard is found the grid is left empty
        // rather than holding stale rows.
        rows.clear();
        SalaryStandardEntryData stdData = getStdTabFromCache(this.getView().getFormShowParameter(), true, true);
        if (stdData == null) {
            return;
        }
        Object graderankrange = this.getView().getFormShowParameter().getCustomParam("graderankrange");
        // 根据依赖fieldEdit的model和 纯entryap 的model渲染出来的 dataModel 渲染出entryEntity 的值
        SalaryStandardViewHelper.setFormData(rows, stdData,graderankrange);
        // 修正精度
        for (DynamicObject row : rows) {
            // Precision is read again for every row from the currency entity; this assumes the
            // base entity and its currency are both non-null.
            SalaryStandardViewHelper.fixAmtPrecision(row, stdData.getStdBaseEntity().getCurrencyEntity().getAmtPrecision());
        }
    }

    /**
     * 从缓存中获取
     */
    protected SalaryStandardEntryData getStdTabFromCache(FormShowParameter param) {
        // Goes through the next overload, so the result is inflated and fetched without permission
        // (isWithPerm false).
        return getStdTabFromCache(param, true);
    }

    /**
     * 从缓存中获取
     */
    protected SalaryStandardEntryData getStdTabFromCache(FormShowParameter param, boolean isInflate) {
        return getStdTabFromCache(param, false, isInflate);
    }

    /**
     * 从缓存中获取
     */
    protected SalaryStandardEntryData getStdTabFromCache(FormShowParameter param, boolean isWithPerm, boolean isInflate) {
        SalaryStandardEntryData stdData = null;

        // 尝试从修改后的内容中获取
        String dataCacheStr = (String) param.getCustomParam("hcdm_salarystandard_appcache");
        stdData = SalaryStandardCacheHelper.deserializeWithUtils(dataCacheStr, isWithPerm, isInflate);
        // if null, 尝试从缓存中获取
        if (stdData == null) {
            String mainPage = getMainPage(param);
            // A blank main page id skips the cache lookup and falls straight through to the load
            // by id.
            if (StringUtils.isNotBlank(mainPage)) {
                stdData = SalaryStandardCacheHelper.getEntryData(mainPage, isInflate, isWithPerm);
            }
            //  if null, reload data from id
            if (stdData == null) {
                String pkIdStr = (String) param.getCustomParam("main_id");
                Object displayStyle = param.getCustomParam("DisplayStyle");
                // If DisplayStyle is missing, the GROUPITEMS code is used; a value that is not an
                // Integer throws ClassCastException.
                int styleCode = displayStyle == null ? SalaryStdGridDisplayTypeEnum.GROUPITEMS.getCode() : (int) displayStyle;
                // A non-numeric id throws NumberFormatException, and an id of zero or less skips
                // the load; for "0" the method returns null.
                if (pkIdStr != null && Long.parseLong(pkIdStr) > 0) {
                    Long pkId = Long.parseLong(pkIdStr);
                    SalaryStdApplicationService service = DomainFactory.getInstance(SalaryStdApplicationService.class);
                    Map<Long, DynamicObject> objectMap = service.queryStdObj(Sets.newHashSet(pkId));
                    if (objectMap != null && objectMap.get(pkId) != null) {
                        stdData = EntityConverter.fetchEntityFromModel(objectMap.get(pkId));
                        // Only codes the enum recognises override the grid style; otherwise the
                        // loaded entity keeps its own display setting.
                        if (SalaryStdGridDisplayTypeEnum.getFromCode(styleCode) != null) {
                            stdData.getDisplayParam().setDisplayGradeStyle(styleCode);
                        }
                    }
                }
            }
        }
        return stdData;
    }
}
