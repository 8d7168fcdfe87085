/*
 * Static checks that cap how much data a salary standard table may hold. The limits are read from
 * the hsbs_stdtableparam salary parameters, with constant defaults used when a parameter is
 * absent. The step-two check multiplies the selected count of one dimension by the row counts of
 * the other two and compares the product with a total limit. The step-three checks cap the number
 * of contrast properties, grid rows and cell values. Each check reads the parameters again on
 * every call, and when a limit is exceeded it shows a tip on the given view and returns false or
 * cancels the event.
 */
package kd.swc.hcdm.formplugin.salarystandard.limit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.swc.hcdm.business.domain.salarystandard.helper.GradeRankHelper;
import kd.swc.hcdm.business.domain.salarystandard.helper.SalaryStdItemHelper;
import kd.swc.hcdm.common.constants.SalaryStandardConstants;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * 标准表数据量限制公共工具类
**/
public class StdTableDataLimitUtil implements SalaryStandardConstants {

    /**
     * 第三步对照属性-配置个数
     */
    public static final String KEY_STEP3CONFNUM = "step3confnum";

    /**
     * 第三步标准表一览-行数
     */
    public static final String KEY_STEP3ROWNUM = "step3rownum";

    /**
     * 第三步标准表一览-对照属性数值个数
     */
    public static final String KEY_STEP3VALUENUM = "step3valuenum";

    /**
     * 界面流第二步-数据总量
     */
    private static final String KEY_STEP2NUM = "step2num";

    /**
     * 标准表数据总行数限制量 10万
     */
    private static final int LIMIT_DATA_TOTAL = 100000;

    /**
     * 第三步对照属性-配置个数 - 默认值
     */
    public static final int CONF_NUM_DEFAULT_DATA = 6;

    /**
     * 第三步标准表一览-行数 - 默认值
     */
    public static final int ROW_NUM_DEFAULT_DATA = 6000;

    /**
     * 第三步标准表一览-对照属性数值个数 - 默认值
     */
    public static final int GRID_VALUE_NUM_DEFAULT_DATA = 500;

    /**
     * curSize is how many records are being chosen in the formId picker, and the selection passes
     * while (curSize + spSel) × other1Sel × other2Sel stays within the limit. For example, if
     * formId is hsbs_salarygrade with 5 items, 30 ranks and a limit of 100000, choosing 700 grades
     * gives 700×5×30 = 105000, which fails with 666 offered as the maximum.
     */
    public static boolean checkStep2GridCount(IFormView view, String formId, int curSize, String parentPageFormId,
        Map<String, Object> otherParam) {
        // An empty selection always passes without reading any counts or parameters.
        if (curSize == 0) {
            return true;
        }
        IDataModel model = view.getModel();
        int itemCount = 0;
        int gradeCount = 0;
        int rankCount = 0;
        int spItemCount = 0;
        int spRankCount = 0;
        int stdRankCount = 0;
        int curSel = curSize;
        int other1Sel = 0;
        int other2Sel = 0;
        int spSel = 0;

        List<Long> curOtherRowSpecialRankIds = new ArrayList<>(10);
        List<Long> curRowSpecialRankIds = new ArrayList<>(10);
        // Only an Integer rank count and List id values are taken from otherParam; values of other
        // types leave the defaults.
        if (otherParam != null) {
            Object stdRankCountObj = otherParam.get("salaryrankcount");
            if (stdRankCountObj instanceof Integer) {
                stdRankCount = (int)stdRankCountObj;
            }
            Object otherRowSpRankIdsObj = otherParam.get("salary_sp_rank_ids");
            if (otherRowSpRankIdsObj instanceof List) {
                curOtherRowSpecialRankIds = (List<Long>)otherRowSpRankIdsObj;
            }
            Object curRowSpRankIdsObj = otherParam.get("newSpRankIds");
            if (curRowSpRankIdsObj instanceof List) {
                curRowSpecialRankIds = (List<Long>)curRowSpRankIdsObj;
            }
        }

        // Under hcdm_stditemprop, items are counted in this view's entryentity and grades and
        // ranks in the parent view. Under hcdm_salarystandard, everything is counted in this
        // model, and only this branch sets the special item and rank counts. Any other parent form
        // leaves all counts at zero.
        if ("hcdm_stditemprop".equals(parentPageFormId)) {
            itemCount = view.getModel().getEntryRowCount("entryentity");
            gradeCount = getParentEntityRowCount(view, "gradeentry");
            rankCount = getParentEntityRowCount(view, "rankentry");
        } else if ("hcdm_salarystandard".equals(parentPageFormId)) {
            itemCount = model.getEntryRowCount("salarystditem");
            gradeCount = model.getEntryRowCount("gradeentry");
            rankCount = model.getEntryRowCount("rankentry");
            spItemCount = SalaryStdItemHelper.getSpecialItemCount(model.getEntryEntity("salarystditem"));
            spRankCount = GradeRankHelper.getStandardOrSpecialRankCount(model.getEntryEntity("rankentry"), false);
        }

        String tipMsg = ResManager.loadKDString("领域参数中最大限制数据量定调薪项目x薪等x薪档为【%1$s】，当前可选择【%2$s】个%3$s。", "StdTableDataLimitUtil_3",
                "swc-hcdm-formplugin", new Object[0]);
        String target = ResManager.loadKDString("定调薪项目", "StdTableDataLimitUtil_8", "swc-hcdm-formplugin", new Object[0]);

        // formId decides which dimension is being chosen. The other two dimensions become the
        // multipliers, and spSel holds records of the chosen dimension that already count against
        // the total.
        if ("hsbs_salaryrank".equals(formId)) {
            target = ResManager.loadKDString("薪档", "StdTableDataLimitUtil_4", "swc-hcdm-formplugin", new Object[0]);
            spSel = spRankCount;
            other1Sel = itemCount;
            other2Sel = gradeCount;
        } else if ("hsbs_salarygrade".equals(formId)) {
            target = ResManager.loadKDString("薪等", "StdTableDataLimitUtil_5", "swc-hcdm-formplugin", new Object[0]);
            other1Sel = itemCount;
            other2Sel = rankCount;
        } else if ("hsbs_standarditem".equals(formId)) {
            target = ResManager.loadKDString("定调薪项目", "StdTableDataLimitUtil_8", "swc-hcdm-formplugin", new Object[0]);
            spSel = spItemCount;
            other1Sel = gradeCount;
            other2Sel = rankCount;
        } else if ("hsbs_standardspecialitem".equals(formId)) {
            target = ResManager.loadKDString("辅助项目", "StdTableDataLimitUtil_6", "swc-hcdm-formplugin", new Object[0]);
            spSel = itemCount;
            other1Sel = gradeCount;
            other2Sel = rankCount;
        } else if ("hsbs_salaryspecialrank".equals(formId)) {
            target = ResManager.loadKDString("辅助档", "StdTableDataLimitUtil_7", "swc-hcdm-formplugin", new Object[0]);
            spSel = stdRankCount;
            other1Sel = itemCount;
            other2Sel = gradeCount;
        }
        // 当前行已选的特殊行
        curSel += spSel;

        // A dimension with no rows counts as 1, so an empty dimension does not make the product
        // zero and let any selection through.
        if (other1Sel == 0) {
            other1Sel = 1;
        }
        if (other2Sel == 0) {
            other2Sel = 1;
        }
        int total = curSel * other1Sel * other2Sel;
        int limitTotal = getSalaryStdTableParam(KEY_STEP2NUM, LIMIT_DATA_TOTAL);

        // The remaining allowance uses integer division and is floored at 0. For example, a limit
        // of 100000 with other counts 50 and 30 gives 100000/50/30 = 66, and with spSel 10 the
        // result is 56.
        int max = Math.max((limitTotal / other1Sel / other2Sel) - spSel, 0);
        if (total > limitTotal) {
            view.showTipNotification(String.format(Locale.ROOT, tipMsg, limitTotal, max, target));
            return false;
        }

        // For special ranks, the ids chosen on other rows also count. Ids chosen on the current
        // row are removed so they are not counted twice. For example, other rows {1,2,3} and
        // current row {2} leave {1,3}, which adds 2 to curSel.
        if ("hsbs_salaryspecialrank".equals(formId) && curOtherRowSpecialRankIds.size() > 0) {
            // 如果是辅助标签-检查辅助标签的数量
            // 已选的
            Set<Long> spRankIdSet = new HashSet<>(curOtherRowSpecialRankIds);
            // 当前行选的需要排除掉
            for (Long curRowSpecialRankId : curRowSpecialRankIds) {
                spRankIdSet.remove(curRowSpecialRankId);
            }
            curSel = curSel + spRankIdSet.size();
            total = curSel * other1Sel * other2Sel;
            // The allowance shown to the user is reduced by the special rank ids chosen on other
            // rows, floored at 0.
            int curRowCanAdd = Math.max(max - spRankIdSet.size(), 0);
            if (total > limitTotal) {
                view.showTipNotification(String.format(Locale.ROOT, tipMsg, limitTotal, curRowCanAdd, target));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 0 when there is no parent view, which the caller then treats as 1 in the product.
     */
    private static int getParentEntityRowCount(IFormView view, String entityName) {
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return 0;
        }
        return parentView.getModel().getEntryRowCount(entityName);
    }

    /**
     * Compares the number of chosen contrast properties with the configured count, default 6; the
     * tip shows the limit in both placeholders.
     */
    public static boolean checkStep3PropCount(IFormView view, int selSize) {
        if (selSize == 0) {
            return true;
        }
        int valueNum = getSalaryStdTableParam(KEY_STEP3CONFNUM, CONF_NUM_DEFAULT_DATA);
        if (selSize > valueNum) {
            view.showTipNotification(ResManager.loadKDString("领域参数中最大对照属性个数限制【%1$s】个，当前可选择【%2$s】个对照属性。", "StdTableDataLimitUtil_0",
                "swc-hcdm-formplugin", new Object[] {valueNum, valueNum}));
            return false;
        }
        return true;
    }

    /**
     * 选择对照属性个数的前置校验
     * 
     * @param view
     * @param evt
     * @param formId
     */
    public static void checkSelectCount(IFormView view, BeforeClickEvent evt, String formId) {
        FormShowParameter fsp = view.getFormShowParameter();
        if (fsp instanceof ListShowParameter) {
            ListShowParameter lsp = (ListShowParameter)fsp;
            String tipMsg =
                ResManager.loadKDString("领域参数中最大对照属性个数限制【%1$s】个，当前可选择【%2$s】个对照属性。", "StdTableDataLimitUtil_0", "swc-hcdm-formplugin");
            doCheckCount(view, evt, lsp, formId, tipMsg);
        }
    }

    /**
     * The check runs only when the list's custom parameter named by sourceParam is the string
     * "true". It counts the selected rows of billlistap and cancels the click when the count is
     * above the configured count.
     */
    private static void doCheckCount(IFormView view, BeforeClickEvent evt, ListShowParameter lsp, String sourceParam,
        String tipMsg) {
        if ("true".equals(lsp.getCustomParam(sourceParam))) {
            BillList billListAp = (BillList)view.getControl("billlistap");
            // A missing list control or selection skips the check, and the click goes ahead.
            if (billListAp == null || billListAp.getSelectedRows() == null) {
                return;
            }
            int propCount = billListAp.getSelectedRows().size();

            int limitTotal = StdTableDataLimitUtil.getSalaryStdTableParam(StdTableDataLimitUtil.KEY_STEP3CONFNUM, CONF_NUM_DEFAULT_DATA);
            if (propCount > limitTotal) {
                view.showTipNotification(String.format(Locale.ROOT, tipMsg, limitTotal, limitTotal));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Uses >=, so a grid already at the row limit blocks any further row. For example, with the
     * default of 6000 rows and 6000 present, the operation is cancelled and 0 is shown as the
     * number of rows that can still be added.
     */
    public static boolean checkStep3EntryRowCount(IFormView view, BeforeDoOperationEventArgs args) {
        DynamicObjectCollection entryDyColl = view.getModel().getEntryEntity("entryentity");
        if (entryDyColl == null || entryDyColl.getRowCount() == 0) {
            return true;
        }
        int rowNum = getSalaryStdTableParam(KEY_STEP3ROWNUM, ROW_NUM_DEFAULT_DATA);
        if (entryDyColl.getRowCount() >= rowNum) {
            view.showTipNotification(ResManager.loadKDString("领域参数中最大对照属性行数限制【%1$s】行，当前可新增【%2$s】行。", "StdTableDataLimitUtil_1",
                "swc-hcdm-formplugin", new Object[] {rowNum, Math.max(0, rowNum - entryDyColl.getRowCount())}));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * Caps the number of values chosen for one contrast-property cell, default 500.
     */
    public static boolean checkStep3GridValueCount(IFormView view, int selSize) {
        if (selSize == 0) {
            return true;
        }
        int valueNum = getSalaryStdTableParam(KEY_STEP3VALUENUM, GRID_VALUE_NUM_DEFAULT_DATA);
        if (selSize > valueNum) {
            view.showTipNotification(ResManager.loadKDString("领域参数中最大对照属性单元格值数据个数限制【%1$s】个，当前可选择【%2$s】个。", "StdTableDataLimitUtil_2",
                "swc-hcdm-formplugin", new Object[] {valueNum, valueNum}));
            return false;
        }
        return true;
    }

    /**
     * An absent or empty parameter map falls back to defaultValue, as does a key that is missing
     * or whose value MapUtils cannot read as an integer.
     */
    public static int getSalaryStdTableParam(String key, int defaultValue) {
        Map<String, Object> salaryParamMap = SWCSalaryParameterServiceHelper.getSalaryParam("hsbs_stdtableparam");
        if (salaryParamMap == null || salaryParamMap.size() == 0) {
            return defaultValue;
        }
        return MapUtils.getInteger(salaryParamMap, key, defaultValue);
    }
}
