/*
 * Helpers for the salary adjustment bill form, called from form plugins. They set control tips and
 * the required flag, refresh the bill number label, the QR code and the total labels, and keep
 * each person entry's amounts consistent. When the amount, adjustment amount, rate or previous
 * amount changes, calAmountFields walks the given applybillent rows. For each row, calAmount
 * derives the other two values from the previous amount, which getCalPresalary first converts into
 * the row's currency using the bill's exctable and exchangeratedate. updateAmountAfterChangeRank
 * matches the standard table for a row's grade and rank and writes the standard and interval
 * amounts back to that row.
 */
package kd.swc.hcdm.formplugin.applybill;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.swc.hcdm.business.internal.spi.IStdTableSpiService;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchResult;
import kd.sdk.swc.hcdm.common.enums.AdjAttributionTypeEnum;
import kd.swc.hcdm.business.application.helper.CommonHcdmBizHelper;
import kd.swc.hcdm.business.domain.applybill.helper.ApplyBillCommonHelper;
import kd.swc.hcdm.common.constants.HCDMConstants;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.ExchangeRateKey;
import kd.swc.hsbp.business.exchangerate.ExchangeRateManager;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>
 *     表单UI工具类，处理表头或分录的视图相关工具设置
 * </p>
 */
public class ApplyBillFormUtils {
    /**
     * Used in this class only to record the message of a failed standard table match.
     */
    private final static Log logger = LogFactory.getLog(ApplyBillFormUtils.class);



    /**
     * 薪等、薪档、币种匹配字段
     */
    public static final List<String> matchFields = Lists.newArrayList(
            "salarygrade",
            "salaryrank",
            "currency");

    /**
     * 改变汇率日期控件的提示
     *
     * @param attributionType 调薪类型
     * @param formView 调薪单表单
     */
    public static void changeExchangeRateDateTips(String attributionType, IFormView formView) {
        DateEdit exchangeRateDateEdit = formView.getControl("exchangeratedate");

        Tips tips = new Tips();
        // tip样式为文本类型
        tips.setType("text");
        //定薪
        if (AdjAttributionTypeEnum.DECATTRTYPE.getCode().equals(attributionType)) {
            // Decision type, which also covers bills without a salary adjustment reason (see
            // getAttributionType), gets the fixed-salary text. The five line-break arguments fill
            // placeholders {0} to {4}, so each numbered point starts on its own line.
            tips.setContent(new LocaleString(ResManager.loadKDString(
                    "一、哪种情况会进行汇率换算：{0} 1）当定薪币种与薪酬标准币种不一致，定薪金额会使用汇率进行换算。{1} 2）当定薪币种与薪酬标准币种不一致，薪酬比率、薪酬渗透率会使用汇率进行换算。{2}"
                            + " 二、汇率如何进行换算：{3} 1）有直接汇率：优先取汇率表中生效日期<=定调薪汇率日期的直接汇率进行换算。{4}"
                            + " 2）无直接汇率：无直接汇率：取汇率表中生效日期<=定调薪汇率日期的间接汇率进行换算。",
                    "ApplyBillFormUtils_7", "swc-hcdm-formplugin", new Object[]{"\r\n", "\r\n", "\r\n", "\r\n", "\r\n"})));
        } else {
            // Any other attribution code, including null, gets the adjustment text, which compares
            // the previous and current currencies instead of the fixed-salary currency.
            tips.setContent(new LocaleString(ResManager.loadKDString(
                    "一、哪种情况会进行汇率换算：{0} 1）当上一次与本次调薪币种不一致，计算调薪金额、金额会使用汇率进行换算。{1} 2）当本次调薪币种与薪酬标准表币种不一致，计算薪酬比率、薪酬渗透率会使用汇率进行换算。{2}"
                            + " 二、汇率如何进行换算：{3} 1）有直接汇率：优先取汇率表中生效日期<=调薪汇率日期的直接汇率进行换算。{4}"
                            + " 2）无直接汇率：取汇率表中生效日期<=调薪汇率日期的间接汇率进行换算。",
                    "ApplyBillFormUtils_8", "swc-hcdm-formplugin", new Object[]{"\r\n", "\r\n", "\r\n", "\r\n", "\r\n"})));
        }
        exchangeRateDateEdit.addTips(tips);
    }


    /**
     * 判断调薪申请单是否从工作流页面打开
     *
     * @param parameter
     * @return
     */
    public static boolean isAuditView(FormShowParameter parameter) {
        // Delegates entirely to CommonHcdmBizHelper; the result depends only on the show
        // parameter, not on bill data.
        return CommonHcdmBizHelper.isFromWfPage(parameter);
    }

    /**
     * 调薪类型是调薪，调薪原因带出的调薪方式是必填
     *
     * @param billView
     */
    public static void setCalTypeMustInput(IFormView billView) {
        IDataModel billModel = billView.getModel();
        // The type comes from the header salaryadjrsn, so a bill without a reason counts as
        // decision type and caltype stays optional.
        String attributionType = getAttributionType(billModel.getDataEntity());
        if (AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(attributionType)) {
            ComboEdit calTypeComboEdit = billView.getControl("caltype");
            // The flag is only ever switched on here; this method never clears it if the reason
            // later changes to another type.
            calTypeComboEdit.setMustInput(true);
        }
    }

    /**
     * 通过DynamicObject获取调薪原因的归属类型
     *
     * @param bill
     * @return
     */
    public static String getAttributionType(DynamicObject bill) {
        DynamicObject salaryAdjRsn = bill.getDynamicObject("salaryadjrsn");
        String attributionType = null;
        // 没有调薪原因时按定薪处理
        if (salaryAdjRsn == null) {
            attributionType = AdjAttributionTypeEnum.DECATTRTYPE.getCode();
        } else {
            // This can still be null when the reason has no attributiontype value; callers call
            // equals on the enum code, so a null simply matches no type.
            attributionType = salaryAdjRsn.getString("attributiontype");
        }
        return attributionType;
    }

    /**
     * 当单据编号变动的时候，改变【调薪单】显示单据编号和 二维码的值
     *
     * @param billView
     */
    public static void changeLabelWhenBillnoChange(IFormView billView) {
        IDataModel billModel = billView.getModel();
        String billNo = (String) billModel.getValue("billno");
        Label billNoLabel = billView.getControl("billno1");
        QRCode qrCode = billView.getControl("qrcodeap");
        // The label is updated even when the number is null, so it always mirrors the model value.
        billNoLabel.setText(billNo);
        // Null or empty numbers never reach the QR code; a string of blanks is set instead, so the
        // control always gets a non-empty value.
        if (!Strings.isNullOrEmpty(billNo)) {
            qrCode.setUrl(billNo);
        } else {
            qrCode.setUrl("            ");
        }
    }

    /**
     * 批量设置指定控件为锁定或非锁定
     * @param view IFormView
     * @param isEnable Boolean
     * @param rowIndex int 分录行号，-1表示无分录
     * @param ctlKeys String... 控件Key
     */
    public static void setEnable(IFormView view, Boolean isEnable, int rowIndex, String... ctlKeys) {
        for (int i = 0; i < ctlKeys.length; i++) {
            String ctlKey = ctlKeys[i];
            view.setEnable(isEnable,rowIndex,ctlKeys);
        }
    }

    /**
     * 当定薪单变更映射到异动的额定调整金额、调整比率、调整金额变动后可根据关系重新计算
     *
     * @param view
     * @param changedKeys 变更的字段
     */
    public static void calAmountFields(IFormView view , int[] currentIndexs, String changedKeys) {

        // 汇率管理器
        ExchangeRateManager billExRateManager = new ExchangeRateManager();

        // One manager is created per call and shared by every changed row. The setValue calls that
        // calAmount makes for each row fall between beginInit and endInit, so the model receives
        // them as initialization rather than as user edits.
        view.getModel().beginInit();

        // 循环变更的分录行
        for (int i = 0; i < currentIndexs.length; i++) {
            // Indexes are applybillent row numbers and must exist in the entry, since the row
            // entity is read directly.
            int currentIndex = currentIndexs[i];

            // 异动人员分录行数据实体——变更的一行
            DynamicObject adjPersonEntryDyObj = view.getModel()
                .getEntryRowEntity("applybillent", currentIndex);

            calAmount(view,changedKeys,billExRateManager,currentIndex,adjPersonEntryDyObj);

        }

        view.getModel().endInit();

        // A single refresh of the entry grid after all rows are recalculated shows the values
        // written during init.
        view.updateView("applybillent");
    }

    /**
     * 计算合计值
     *
     * @param view FormView
     */
    public static void calPersonAndAmount(IFormView view) {
        ApplyBillCommonHelper commonHelper = new ApplyBillCommonHelper();
        IDataModel model = view.getModel();
        // ApplyBillCommonHelper computes the count and the sums from the current model. The sums
        // come back as strings and are empty when nothing is summed.
        int totalPerson = commonHelper.calTotalPerson(model);
        String totalAmount = commonHelper.calTotalAmount(model, "amount");
        String adjTotalAmount = commonHelper.calTotalAmount(model, "actualamount");
        // Empty sums are shown as 0 instead of leaving the labels blank.
        if (SWCStringUtils.isEmpty(totalAmount)) {
            totalAmount = "0";
        }
        if (SWCStringUtils.isEmpty(adjTotalAmount)) {
            adjTotalAmount = "0";
        }
        Label totalPersonTag = view.getControl(
            "personnum");
        Label totalAmountTag = view.getControl("totalamount");
        Label adjTotalAmountTag = view.getControl("adjtotalamount");
        totalPersonTag.setText(String.valueOf(totalPerson));
        totalAmountTag.setText(totalAmount);
        adjTotalAmountTag.setText(adjTotalAmount);
        // 将合计人数同步到人数字段
        view.getModel().setValue("totalperson",totalPerson);
    }


    /**
     * 计算金额修改字段后的计算规则
     *
     * @param view
     * @param changedKeys
     * @param billExRateManager
     * @param currentIndex
     * @param adjPersonEntryDyObj
     */
    public static void calAmount(IFormView view,String changedKeys,ExchangeRateManager billExRateManager,int currentIndex,
        DynamicObject adjPersonEntryDyObj) {

        // preamount selects the branch. A null or zero base gives no rate to compute, so only
        // amount and actualamount are mirrored. Otherwise the three values are rederived from the
        // converted base.
        BigDecimal preAmount = adjPersonEntryDyObj.getBigDecimal("preamount");

        // 定薪
        BigDecimal amount = adjPersonEntryDyObj.getBigDecimal("amount");
        // 调薪比率 不包含百分号
        BigDecimal actualRange = adjPersonEntryDyObj.getBigDecimal("actualrange");
        // 调整金额
        BigDecimal actualAmount = adjPersonEntryDyObj.getBigDecimal("actualamount");
        // 调薪原因
        String adjRsnType = adjPersonEntryDyObj.getString("entsalaryadjrsn.attributiontype");
        adjPersonEntryDyObj.getBigDecimal("amount");

        if (preAmount == null || preAmount.compareTo(BigDecimal.ZERO) == 0) {
            switch (changedKeys) {
                case "amount":
                    // Only adjustment-type rows mirror values; rows of other types keep what was
                    // read. Example: preamount 0 and amount set to 3000 on an adjustment row gives
                    // actualamount 3000.
                    if (amount != null && AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(adjRsnType)) {
                        actualAmount = amount;
                    }
                    break;
                case "actualamount":
                    if (actualAmount != null && AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(adjRsnType)) {
                        amount = actualAmount;
                    }
                    break;
                case "preamount":
                    // 调整前金额为空时清空调整比率
                    actualRange = null;
                    if (amount != null && AdjAttributionTypeEnum.ADJATTRTYPE.getCode().equals(adjRsnType)) {
                        actualAmount = amount;
                    } else {
                        // Rows that are not adjustment type lose their adjustment amount when the
                        // base becomes empty.
                        actualAmount = null;
                    }
                    break;
                default:
                    // 无影响
                    break;
            }
        } else {
            // A missing header exctable or a null rate date makes getCalPresalary return the base
            // unconverted.
            DynamicObject exctable = (DynamicObject) view.getModel().getValue("exctable");
            Date rateDate = (Date) view.getModel().getValue("exchangeratedate");
            // The base is converted into the row's currency before any arithmetic, so all three
            // values end up in the current currency.
            preAmount =
                getCalPresalary(adjPersonEntryDyObj, exctable == null ? 0L : exctable.getLong("id"), rateDate,
                    preAmount, billExRateManager);
            switch (changedKeys) {
                case "amount":
                    if (amount != null) {
                        actualAmount = amount.subtract(preAmount);
                        // The rate is kept as a percentage. Example: preamount 1000 and amount
                        // 1200 gives actualamount 200 and actualrange 200/1000 = 0.2, times 100 =
                        // 20, with the division done at scale 10.
                        actualRange = actualAmount.divide(preAmount, 10, HCDMConstants.ROUNDING_MODE)
                            .multiply(BigDecimal.valueOf(100));
                    } else {
                        // 定薪置空，调整金额和调整比率均置空
                        actualAmount = amount;
                        actualRange = amount;
                    }
                    break;
                case "actualamount":
                    if (actualAmount != null) {
                        amount = actualAmount.add(preAmount);
                        // Example: adjustment amount 150 on a base of 1000 gives amount 1150 and
                        // rate 15.
                        actualRange = actualAmount.divide(preAmount, 10, BigDecimal.ROUND_HALF_UP)
                            .multiply(BigDecimal.valueOf(100));
                    } else {
                        amount = actualAmount;
                        actualRange = actualAmount;
                    }
                    break;
                case "actualrange":
                    if (actualRange != null) {
                        // The percentage is scaled by 0.01. Example: rate 10 on a base of 1000
                        // gives adjustment 1000 × 0.10 = 100 and amount 1100.
                        actualAmount = preAmount.multiply((actualRange.multiply(BigDecimal.valueOf(0.01))));
                        amount = actualAmount.add(preAmount);
                    } else {
                        // 调整比率置空，调整金额和定薪均置空
                        actualAmount = actualRange;
                        amount = actualRange;
                    }
                    break;
                case "preamount":
                    if (actualRange != null) {
                        // 调整比率不变，按比率重算调整金额与定薪
                        actualAmount = preAmount.multiply((actualRange.multiply(BigDecimal.valueOf(0.01))));
                        amount = actualAmount.add(preAmount);
                    } else {
                        // With no rate, the row resets to no change: adjustment 0, rate 0, and
                        // amount equal to the converted base.
                        actualAmount = BigDecimal.ZERO;
                        // 调整后与调整前一致
                        amount = preAmount;
                        actualRange = BigDecimal.ZERO;
                    }
                    break;
                // Other keys leave all three values as read, but they are still written back
                // below.
                default:
                    break;
            }
        }

        // 调整后定薪
        view.getModel().setValue("amount", amount, currentIndex);
        // 调整比率
        view.getModel().setValue("actualrange", actualRange, currentIndex);
        // 调整金额
        view.getModel().setValue("actualamount", actualAmount, currentIndex);
    }

    /**
     * 特定条件下清空计算值
     * @param key String 字段名称
     * @param currentRowIndex int 行号
     * @param model IDataModel
     */
    public static void removeCalFieldValue(String key, int currentRowIndex, IDataModel model) {
        // Only a currency or amount change clears the over-standard type, salary percent and
        // penetration rate on the given row; other keys leave them untouched.
        if (SWCStringUtils.equals("currency",key)
                || SWCStringUtils.equals("amount",key)) {
            model.setValue("overstandardtype",null, currentRowIndex);
            model.setValue("salarypercent",null, currentRowIndex);
            model.setValue("salaryseeprate",null, currentRowIndex);
    }
    }

    /**
     * 选择职级后自动更新标准金额相关信息
     */
    public static void updateAmountAfterChangeRank(int currentRowIndex, DynamicObject adjPersonEntryDyObj,
                                                   IDataModel model) {
        //输入参数
        List<StdTableDataMatchParam> paramList = new ArrayList<>(10);
        // A single parameter is built from the row's standard table version, standard item, grade
        // and rank, and only the first result is used.
        StdTableDataMatchParam param = new StdTableDataMatchParam();
        Long stdTableVid = adjPersonEntryDyObj.getLong("salarystdv.id");

        param.setStdTableId(stdTableVid);
        param.setStdItemId(adjPersonEntryDyObj.getLong("standarditem.id"));
        param.setGradeId(adjPersonEntryDyObj.getLong("salarygrade.id"));
        param.setRankId(adjPersonEntryDyObj.getLong("salaryrank.id"));
        paramList.add(param);

        //匹配标准金额
        List<StdTableDataMatchResult> matchResult = IStdTableSpiService.get().matchStdTableData(paramList);
        // No result, or a failed match, leaves the row untouched; a failure is only logged.
        if (CollectionUtils.isEmpty(matchResult)) {
            return;
        }

        StdTableDataMatchResult stdDataMatchResult = matchResult.get(0);
        if (!stdDataMatchResult.isSuccess()) {
            logger.error(stdDataMatchResult.getMessage());
            return;
        }
        BigDecimal oriAmount = stdDataMatchResult.getAmount();
        DynamicObject dataEntity = model.getDataEntity(true);
        long excTableId = dataEntity.getLong("exctable.id");

        //汇率日期
        Date rateDate = dataEntity.getDate("exchangeratedate");
        long currencyId = adjPersonEntryDyObj.getLong("currency.id");
        //汇率管理器
        ExchangeRateManager rateManager = new ExchangeRateManager();

        BigDecimal coefficientValue = adjPersonEntryDyObj.getBigDecimal("coefficientvalue");
        BigDecimal amount = oriAmount;

        // A missing or zero coefficient counts as 1. Example: standard 5000 with coefficient 1.2
        // gives 6000, and with coefficient 0 it stays 5000.
        if (coefficientValue == null || BigDecimal.ZERO.compareTo(coefficientValue) == 0) {
            coefficientValue = BigDecimal.ONE;
        }
        if (oriAmount != null && !SWCObjectUtils.isEmpty(coefficientValue)) {
            amount = oriAmount.multiply(coefficientValue);
        }

        //金额汇率转换
        if (excTableId != 0 && rateDate != null) {
            long rateDateTime = rateDate.getTime();
            // Conversion runs only with a non-zero rate table id and a rate date. The key pairs
            // the row currency with the matched standard currency, and the result is scaled to 4
            // places. If no converted amount comes back, the coefficient-adjusted amount is kept.
            ExchangeRateKey exRateKey =
                    new ExchangeRateKey(currencyId, stdDataMatchResult.getCurrency(), rateDateTime, excTableId);
            BigDecimal amountAfterExchange = ExchangeRateHelper.exchangeRateAmount(rateManager, exRateKey,
                    amount, 4, HCDMConstants.ROUNDING_MODE);
            if (amountAfterExchange != null) {
                amount = amountAfterExchange;
            }
        }

        // amount gets the adjusted and converted value, while stdamount keeps the raw matched
        // amount. The interval and middle values are written as returned, with no coefficient or
        // conversion.
        model.setValue("amount", amount, currentRowIndex);
        model.setValue("stdamount", oriAmount, currentRowIndex);
        model.setValue("intervalmax", stdDataMatchResult.getGradeMaxAmount(), currentRowIndex);
        model.setValue("intervalmin", stdDataMatchResult.getGradeMinAmount(), currentRowIndex);
        model.setValue("stdmiddlevalue", stdDataMatchResult.getGradeMiddleAmount(), currentRowIndex);
    }

    /**
     * 进行币种转换
     * @param exctableId
     * @param rateDate
     * @param rateManager
     * @param oriCurrency
     * @param newCurrency
     * @param oriAmount
     * @return
     */
    public static BigDecimal transformCurrency(long exctableId, Date rateDate, ExchangeRateManager rateManager,
                                               long oriCurrency, long newCurrency, BigDecimal oriAmount) {
        //如果有变动才有必要进行转换
        if (oriCurrency != newCurrency && oriAmount != null) {
            // Returns null when the currencies differ but no rate is found. Equal currencies or a
            // null amount return oriAmount unchanged. rateDate must be non-null whenever a
            // conversion is attempted.
            BigDecimal convertAmount = null;
            //金额汇率转换
            ExchangeRateInfo exrate =
                rateManager.getExRate(new ExchangeRateKey(newCurrency, oriCurrency, rateDate.getTime(), exctableId));
            if (exrate != null && oriAmount != null) {
                Boolean quoteType = exrate.getQuoteType();
                BigDecimal exchangeRate = exrate.getExchangeRate();
                // A true quote type divides at scale 10, half-up; false multiplies. Example: 700
                // at rate 7 gives 100 when true and 4900 when false.
                if (quoteType) {
                    convertAmount =
                        oriAmount.divide(exchangeRate, 10, BigDecimal.ROUND_HALF_UP);
                } else {
                    convertAmount = oriAmount.multiply(exchangeRate);
                }
            }
            return convertAmount;
        }
        return oriAmount;
    }

    /**
     * 单据换算
     * @param adjPersonEntryDyObj
     * @param exctableId
     * @param rateDate
     * @param preSalary
     * @param rateManager
     * @return
     */
    private static BigDecimal getCalPresalary(DynamicObject adjPersonEntryDyObj, long exctableId, Date rateDate,
        BigDecimal preSalary, ExchangeRateManager rateManager) {
        // Conversion needs both currencies positive and different, a positive rate table id and a
        // rate date. Otherwise preSalary is returned as given.
        Long preCurrency = adjPersonEntryDyObj.getLong("precurrency.id");
        // 当上一次与本次调薪币种不一致时进行换算
        long adjCurrency = adjPersonEntryDyObj.getLong("currency.id");
        if (adjCurrency > 0L && preCurrency != adjCurrency && adjCurrency > 0L && preCurrency > 0L && exctableId > 0L
            && rateDate != null) {
            ExchangeRateInfo exrateInfo =
                rateManager.getExRate(new ExchangeRateKey(adjCurrency, preCurrency, rateDate.getTime(), exctableId));
            if (exrateInfo != null) {
                Boolean quoteType = exrateInfo.getQuoteType();
                BigDecimal exchangeRate = exrateInfo.getExchangeRate();
                if (exchangeRate != null) {
                    // The rate and quote type used are stored on the entry object itself, so the
                    // row records how its base was converted.
                    adjPersonEntryDyObj.set("exratevalue", exchangeRate);
                    adjPersonEntryDyObj.set("quotetype", quoteType);
                    // 如果是间接报价，则用原金额除以汇率值
                    if (quoteType) {
                        // Example: 1000 at rate 8 gives 125.0000000000.
                        preSalary = preSalary.divide(exchangeRate, 10, BigDecimal.ROUND_HALF_UP);
                    } else { // 如果是直接报价，则用原金额乘以汇率值
                        preSalary = preSalary.multiply(exchangeRate);
                    }
                }
            }
        }
        return preSalary;
    }
}
