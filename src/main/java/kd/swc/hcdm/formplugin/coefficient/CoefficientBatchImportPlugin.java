/*
 * Validates each batch of imported standard coefficient rows before they are saved. beforeSave
 * reads an organisation filter from an app cache, keyed by org ID plus user ID; CoefficientList
 * stores it when the import operation starts, so that operation must run first. It queries the
 * coefficient tables named in the batch once and drops rows whose table is not found under that
 * filter. For the rows that remain, it copies the table's dimension entity number into dimclass
 * and rejects rows with no dimension value. Rejected rows are removed from the batch and get an
 * error against their start row. The template hook fills fixed drop-down lists for the table
 * columns.
 */
package kd.swc.hcdm.formplugin.coefficient;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.formplugin.web.history.impt.HisModelBatchImportPlugin;
import kd.swc.hcdm.business.domain.coefficient.CoefficientTabServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬标准系数表标准系数导入
 */
public class CoefficientBatchImportPlugin extends HisModelBatchImportPlugin implements ImportTemplateListener {

    private final static Log LOGGER = LogFactory.getLog(CoefficientBatchImportPlugin.class);

    private final static String COEFFICIENTTAB = "coefficienttab";

    /**
     * Returned by getBatchImportSize as the number of rows per batch; isForceBatch returning true
     * asks the base import to always work in batches.
     */
    private final static int BATCH_IMPORT_SIZE = 500;

    /**
     * 薪酬标准系数表缓存key
     */
    private final static String COEFFICIENT_CACHE_KEY = "hcdm_coefficient_appcache";

    private static final String SWC_HCDM_FORMPLUGIN = "swc-hcdm-formplugin";

    @Override
    public String getBillFormId() {
        return super.getBillFormId();
    }

    protected boolean isForceBatch() {
        return true;
    }

    protected int getBatchImportSize() {
        return BATCH_IMPORT_SIZE;
    }

    /**
     * Runs the base checks first, then filters the batch in place, so only rows still in billdatas
     * afterwards reach save.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // 获取当前组织ID
        long orgID = RequestContext.get().getOrgId();
        String userId = RequestContext.get().getUserId();
        // Must be built the same way as in CoefficientList.putFilter, or the lookup misses; for
        // example org 100 and user "7" give "1007".
        String key = String.valueOf(orgID) + userId;
        ISWCAppCache appCache = SWCAppCache.get(COEFFICIENT_CACHE_KEY);
        String fiterString = (String)appCache.get(key, String.class);
        // The filter limits the table query to tables visible to the importing organisation, so a
        // table outside it counts as missing or unauthorised.
        QFilter orgFilter = QFilter.fromSerializedString(fiterString);

        // Gathers each distinct table number in the batch, so one query covers all rows however
        // many share a table.
        Set<String> coefTabNumbers = new HashSet<>(16);

        for (ImportBillData rowData : billdatas) {
            JSONObject coefficientTab = rowData.getData().getJSONObject(COEFFICIENTTAB);
            if (coefficientTab == null) {
                continue;
            }
            String coefTabNumber = coefficientTab.getString("number");
            coefTabNumbers.add(coefTabNumber);
        }

        DynamicObjectCollection colls = CoefficientTabServiceHelper.queryCoefTabByNumbers(coefTabNumbers, orgFilter);
        Set<String> rightCoefTabNumbers = colls.stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
        // Maps each table number to its dimension's entity object number; rows later take their
        // dimclass from this map.
        Map<String, String> tableNumberDimMap = colls.stream().collect(Collectors.toMap(dy -> dy.getString("number"),
                dy -> dy.getString("coefficientdim.contrastpropconf.entityobject.number")));
        try {
            String errorAuthMsg = ResManager.loadKDString("薪酬标准系数表数据不存在或者无薪酬标准系数表权限。", "CoefficientBatchImportPlugin_0", SWC_HCDM_FORMPLUGIN, new Object[0]);
            String errorMsg = ResManager.loadKDString("请填写系数维度值{0}。", "CoefficientBatchImportPlugin_2", SWC_HCDM_FORMPLUGIN, new Object[0]);
            Iterator<ImportBillData> it = billdatas.iterator();
            while (it.hasNext()) {
                ImportBillData bill = it.next();
                // Empty rows are left in the list untouched.
                if (!bill.isEmpty()) {
                    // A row whose table number did not come back from the filtered query is
                    // dropped with the permission or not-found message.
                    if (!rightCoefTabNumbers.contains(getCoefTableNumber(bill))) {
                        it.remove();
                        log(bill.getStartIndex(), errorAuthMsg, logger);
                    } else {
                        // dimclass is set before the dimension value check, so rows that pass
                        // carry the dimension entity type of their table.
                        bill.getData().put("dimclass", tableNumberDimMap.get(getCoefTableNumber(bill)));
                        if (this.isImportPropNull("dimvalue", bill) ) {
                            it.remove();
                            String importProp = this.getImportProp(bill.getEntityMapping(), "dimvalue");
                            String importPropName = getImportPropDisName(importProp);
                            // The message names the column the dimension value is matched by, for
                            // example the localized label for code when the mapping uses number.
                            this.log(bill.getStartIndex(), MessageFormat.format(errorMsg, importPropName), logger);
                        }
                    }
                }
            }
        } catch (Exception throwable) {
            LOGGER.error(throwable);
            if (SystemParamServiceHelper.isShowStackTrace()) {
                logger.log(billdatas.get(0).getStartIndex(), throwable);
            } else {
                logger.log(billdatas.get(0).getStartIndex(), ResManager.loadKDString("数据包校验出现异常，请查看日志分析。", "CoefficientBatchImportPlugin_3", SWC_HCDM_FORMPLUGIN, new Object[0]));
            }
            billdatas.clear();
        }
    }

    /**
     * Gives the base data property that an imported column is matched on, or number when the
     * column has no mapping entry.
     */
    private String getImportProp(ImportEntityMapping entityMapping, String propKey) {
        ImportEntityMapping.ColInfo colInfo = (ImportEntityMapping.ColInfo) entityMapping.getCols().get(propKey);
        if (colInfo != null) {
            return colInfo.getBasedataProp();
        }
        return "number";
    }

    /**
     * Localized label for number or name; any other property gives an empty string, which leaves a
     * blank in the error text.
     */
    public static String getImportPropDisName(String importProp) {
        if (SWCStringUtils.equals(importProp, "number")) {
            return ResManager.loadKDString("编码", "CoefficientBatchImportPlugin_4", SWC_HCDM_FORMPLUGIN, new Object[0]);
        } else {
            return SWCStringUtils.equals(importProp, "name") ? ResManager.loadKDString("名称", "CoefficientBatchImportPlugin_5", SWC_HCDM_FORMPLUGIN, new Object[0]) : "";
        }
    }

    /**
     * True only when the property is missing from the row data or is not a JSON object.
     */
    private boolean isImportPropNull(String param, ImportBillData bill) {
        boolean flag = false;
        JSONObject data = bill.getData().getJSONObject(param);
        if (null == data) {
            flag = true;
        }
        return flag;
    }


    private String getCoefTableNumber(ImportBillData bill) {
        JSONObject coefficienttab = bill.getData().getJSONObject(COEFFICIENTTAB);
        return coefficienttab == null ? null : coefficienttab.getString("number");
    }

    /**
     * If the row already has log entries, the message is appended to them; otherwise a new entry
     * is created and marked failed.
     */
    private void log(int rowIndex, String errorMsg, ImportLogger logger) {
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        if (logCache.get(rowIndex) != null) {
            logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg));
            logger.setLogCache(logCache);
        } else {
            logger.log(rowIndex, errorMsg).fail();
        }

    }

    @Override
    protected void resolveExcel() {
        super.resolveExcel();
    }

    @Override
    protected void importData() throws Throwable {
        super.importData();
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        return super.save(rowdatas, logger);
    }

    @Override
    public void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt) {
        ImportTemplateListener.super.beforeSetBaseData(evt);
        // Puts a fixed list of values into the template drop-downs for both the table column and
        // its name column.
        evt.getBaseDataDropDownValues().put(COEFFICIENTTAB, Arrays.asList("test20250715","1050_S","1040_S","1030_S","1020_S","1010_S","test202507091015","WYF_250430_001"));
        evt.getBaseDataDropDownValues().put("coefficienttab.name", Arrays.asList("test20250715","1050_S","1040_S","1030_S","1020_S","1010_S","test202507091015","WYF_250430_001"));
    }
}
