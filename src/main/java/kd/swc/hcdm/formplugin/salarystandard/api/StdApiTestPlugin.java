/*
 * Serves a test page that calls the salary-standard back-end interfaces with JSON typed into a
 * code editor and shows each call's return value as JSON. A click on confirm1 reads the text and a
 * method name, uses the name's first digit to pick one of four group methods, and each group
 * method matches the full name to a case that parses the text into that call's parameter type. The
 * adjconfirm buttons instead run the adjustment-confirmation query, agree or refuse call a given
 * number of times in a row for a list of ids, and write the timing of each round to a result
 * editor. Two private holder classes exist only as fastjson targets for calls that take several
 * arguments.
 */
package kd.swc.hcdm.formplugin.salarystandard.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.DomainFactory;
import kd.sdk.swc.hcdm.business.internal.spi.IAdjFileInfoSpiService;
import kd.sdk.swc.hcdm.business.internal.spi.IDecAdjRecordSpiService;
import kd.sdk.swc.hcdm.business.internal.spi.IHcdmCommonSpiService;
import kd.sdk.swc.hcdm.business.internal.spi.IStdTableSpiService;
import kd.sdk.swc.hcdm.common.dto.decadj.intransit.DecAdjInTransitCheckParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryGradeEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryRankEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.SalaryStdDataEntity;
import kd.sdk.swc.hcdm.common.dto.stdtab.StdRangeNameFormatParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.StdTableDataQueryParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.AccurateMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.OverStandardParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.SalaryCountAmountMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemIsUseRankParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdItemUseRankParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableDataMatchParam;
import kd.sdk.swc.hcdm.common.dto.stdtab.match.StdTableGradeRankRangeMatchParam;
import kd.swc.hcdm.business.domain.adjapplication.service.AdjApprovalApplicationService;
import kd.swc.hcdm.business.domain.decadj.check.DecAdjInTransitCheckHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 薪酬标准-标准表接口的测试页面
 *
 */
public final class StdApiTestPlugin extends AbstractFormPlugin {

    /**
     * Fetched once per plugin instance and used only by the adjustment-confirmation loop; the
     * interface test groups get their services through the SPI get() calls instead.
     */
    private AdjApprovalApplicationService adjApprovalApplicationService = (AdjApprovalApplicationService) DomainFactory.getInstance(AdjApprovalApplicationService.class);

    private final static Log logger = LogFactory.getLog(StdApiTestPlugin.class);
    /**
     * Keys of the three adjconfirm buttons; the same constants are compared in
     * dealAdjConfirmNotify to choose which service call to repeat.
     */
    private final static String ADJ_CONFIRM_QUERY = "adjconfirm_query";
    private final static String ADJ_CONFIRM_ACK = "adjconfirm_ack";
    private final static String ADJ_CONFIRM_GIVEUP = "adjconfirm_giveup";
    /**
     * Unlike the button keys, these two name data fields on the page: a comma-separated id list
     * and a repeat count.
     */
    private final static String ADJ_CONFIRM_USER = "adjconfirm_user";
    private final static String ADJ_CONFIRM_OP_COUNT = "adjconfirm_opcount";

    /**
     * Only controls registered here raise the click handler below, so a new test button must be
     * added both here and in click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Button btn = this.getView().getControl("confirm1");
        btn.addClickListener(this);
        btn.addItemClickListener(this);

        btn = this.getView().getControl(ADJ_CONFIRM_QUERY);
        btn.addClickListener(this);

        btn = this.getView().getControl(ADJ_CONFIRM_ACK);
        btn.addClickListener(this);

        btn = this.getView().getControl(ADJ_CONFIRM_GIVEUP);
        btn.addClickListener(this);
    }

    /**
     * Routes by control key: confirm1 runs one interface call, and any key beginning with
     * adjconfirm_ runs the repeated confirmation test.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control)evt.getSource();

        // 接口测试：按方法名前缀分发
        if (StringUtils.equals(control.getKey(), "confirm1")) {
            // Clearing first means that when the text or method name is blank the result field
            // ends up empty rather than showing the previous run's output.
            this.getModel().setValue("result1", null);

            CodeEdit codeEditAp = (CodeEdit) this.getView().getControl("codeeditap");
            String paramStr = codeEditAp.getText();

            String methodName = (String)this.getModel().getValue("methodname");

            Object result = "";

            // Both inputs must be non-blank; otherwise nothing is called and result1 stays null.
            if (StringUtils.isNotBlank(paramStr) && StringUtils.isNotBlank(methodName)) {
                // Only the first character picks the group, and the full name must still equal a
                // case label inside it. For example "103matchStdTableData" starts with 1, goes to
                // getStdTableApiResult and hits its third case; a name starting with 5, or an
                // unknown full name, leaves result as the empty string.
                if (methodName.startsWith("1")) {
                    result = getStdTableApiResult(paramStr, methodName);
                } else if (methodName.startsWith("2")) {
                    result = getDecAdjApiResult(paramStr, methodName);
                } else if (methodName.startsWith("3")) {
                    result = getAdjFileApiResult(paramStr, methodName);
                } else if (methodName.startsWith("4")) {
                    result = getHcdmCommonApiResult(paramStr, methodName);
                }

                // Every result, including the empty-string default, is serialized, so an unmatched
                // name shows the JSON text of an empty string rather than nothing.
                String resultJsonStr = JSON.toJSONString(result);
                this.getModel().setValue("result1", resultJsonStr);
            }
        } else if (control.getKey().startsWith("adjconfirm_")) {
            // 调薪确认的查询、确认、放弃接口的重复调用测试
            conCurrentAdjConfirm(control.getKey());
        }
    }

    /**
     * 薪酬标准-标准表接口测试
     * @param paramStr 入参字符串
     * @param methodName 接口方法名
     * @return 接口返参
     */
    private static Object getStdTableApiResult(String paramStr, String methodName) {
        IStdTableSpiService apiService = IStdTableSpiService.get();

        Object result = "";
        // Each case parses the same text into the type its call needs, so the JSON shape must
        // match the chosen method, such as an array of objects for the match calls or a bare array
        // of numbers for the id-list calls.
        switch (methodName) {
            case "101getStdTableContrastProp":
                // Calls with more than one argument read them from one JSON object whose keys are
                // the holder class's property names, such as {"stdTableIds":[1,2],"entity":"..."}.
                StdTableCommonApiVo apiVo = JSON.parseObject(paramStr, new TypeReference<StdTableCommonApiVo>() {
                }, Feature.OrderedField);
                result = apiService.getStdTableContrastProp(apiVo.stdTableIds, apiVo.entity);
                break;
            case "102matchStdTableGradeRankRange":
                result = apiService.matchStdTableGradeRankRange(JSON.parseObject(paramStr, new TypeReference<List<StdTableGradeRankRangeMatchParam>>() {
                }, Feature.OrderedField));
                break;
            case "103matchStdTableData":
                result = apiService.matchStdTableData(JSON.parseObject(paramStr, new TypeReference<List<StdTableDataMatchParam>>() {
                }, Feature.OrderedField));
                break;
            case "104calculateIsOverStandard":
                result = apiService.calculateIsOverStandard(JSON.parseObject(paramStr, new TypeReference<List<OverStandardParam>>() {
                }, Feature.OrderedField));
                break;
            // The raw text is passed as is, without JSON parsing, so the editor should hold the
            // plain string and not a quoted JSON value.
            case "105convertBinaryStringToIdMap1":
                result = apiService.convertBinaryStringToIdMap(paramStr);
                break;
            case "106convertBinaryStringToIdMap2":
                // Reuses the apiVo variable declared in the first case; switch cases share one
                // scope, so later cases assign it rather than declare it again.
                apiVo = JSON.parseObject(paramStr, new TypeReference<StdTableCommonApiVo>() {
                }, Feature.OrderedField);
                result = apiService.convertBinaryStringToIdMap(apiVo.gradeRankRangeStr, apiVo.stdTableVid);
                break;
            case "107convertBinaryStringToIdMap3":
                apiVo = JSON.parseObject(paramStr, new TypeReference<StdTableCommonApiVo>() {
                }, Feature.OrderedField);
                result = apiService.convertBinaryStringToIdMap(apiVo.gradeRankRangeStr, apiVo.gradeEntities, apiVo.rankEntities);
                break;
            case "108accurateMatchByStrategy":
                result = apiService.accurateMatchByStrategy(JSON.parseObject(paramStr, new TypeReference<List<AccurateMatchParam>>() {
                }, Feature.OrderedField));
                break;
            case "109getSalaryItemIds":
                result = apiService.getSalaryItemIds(JSON.parseObject(paramStr, new TypeReference<List<Long>>() {
                }, Feature.OrderedField));
                break;
            case "109getSalarySpecialItemIds":
                result = apiService.getSalarySpecialItemIds(JSON.parseObject(paramStr, new TypeReference<List<Long>>() {
                }, Feature.OrderedField));
                break;
            case "109getSalaryStdAndSpItemIds":
                result = apiService.getSalaryStdAndSpItemIds(JSON.parseObject(paramStr, new TypeReference<List<Long>>() {
                }, Feature.OrderedField));
                break;

            case "110getGradeEntity":
                result = apiService.getGradeEntity(JSON.parseObject(paramStr, new TypeReference<List<Long>>() {
                }, Feature.OrderedField));
                break;

            case "111getRankEntity":
                result = apiService.getRankEntity(JSON.parseObject(paramStr, new TypeReference<List<Long>>() {
                }, Feature.OrderedField));
                break;

            // The text must be a plain decimal number; Long.parseLong throws NumberFormatException
            // for anything else, including surrounding spaces, and nothing in this class catches
            // it.
            case "112getStdItemUseGradeIds1":
                result = apiService.getStdItemUseGradeIds(Long.parseLong(paramStr));
                break;
            case "113getStdItemUseGradeIds2":
                result = apiService.getStdItemUseGradeIds(JSON.parseObject(paramStr, new TypeReference<List<Long>>() {
                }, Feature.OrderedField));
                break;
            case "114getStdItemUseRankIds1":
                apiVo = JSON.parseObject(paramStr, new TypeReference<StdTableCommonApiVo>() {
                }, Feature.OrderedField);
                result = apiService.getStdItemUseRankIds(apiVo.stdTableVid, apiVo.stdItemId);
                break;
            case "115getStdItemUseRankIds2":
                result = apiService.getStdItemUseRankIds(JSON.parseObject(paramStr, new TypeReference<List<StdItemUseRankParam>>() {
                }, Feature.OrderedField));
                break;
            case "116getItemIsUseRank":
                result = apiService.getItemIsUseRank(JSON.parseObject(paramStr, new TypeReference<List<StdItemIsUseRankParam>>() {
                }, Feature.OrderedField));
                break;

            case "117convertBinaryStringToShow1":
                apiVo = JSON.parseObject(paramStr, new TypeReference<StdTableCommonApiVo>() {
                }, Feature.OrderedField);
                result = apiService.convertBinaryStringToShow(apiVo.gradeRankRangeStr, apiVo.isUseRank);
                break;
            case "118convertBinaryStringToShow2":
                apiVo = JSON.parseObject(paramStr, new TypeReference<StdTableCommonApiVo>() {
                }, Feature.OrderedField);
                result = apiService.convertBinaryStringToShow(apiVo.gradeRankRangeStr, apiVo.gradeEntities, apiVo.rankEntities, apiVo.isUseRank);
                break;
            case "119matchTableRangeBySalaryCountOrAmount":
                result = apiService.matchTableRangeBySalaryCountOrAmount(JSON.parseObject(paramStr, new TypeReference<List<SalaryCountAmountMatchParam>>() {
                }, Feature.OrderedField));
                break;
            case "120getGradeInfo":
                // The parsed list is cast to the raw Collection type before the call; the JSON is
                // still an array of numbers.
                result = apiService.getGradeInfo((Collection) JSON.parseObject(paramStr, new TypeReference<List<Long>>() {
                }, Feature.OrderedField));
                break;
            case "121getRankInfo":
                result = apiService.getRankInfo((Collection) JSON.parseObject(paramStr, new TypeReference<List<Long>>() {
                }, Feature.OrderedField));
                break;
            case "122getStdTableData":
                result = apiService.getStdTableData(JSON.parseObject(paramStr, new TypeReference<List<StdTableDataQueryParam>>() {
                }, Feature.OrderedField));
                break;
            case "123getSalaryItemUseRankFlag":
                // Same service method as case 116 but through the overload that takes a map whose
                // values are lists of longs, so the JSON is an object whose keys fastjson converts
                // to Long.
                result = apiService.getItemIsUseRank(JSON.parseObject(paramStr, new TypeReference<Map<Long, List<Long>>>() {
                }, Feature.OrderedField));
                break;
            case "124getStdRangeNameByRangeId":
                result = apiService.getStdRangeNameByRangeId(JSON.parseObject(paramStr, new TypeReference<List<StdRangeNameFormatParam>>() {
                }, Feature.OrderedField));
                break;
            case "125getStdTableVersionInfo":
                result = apiService.getStdTableVersionInfo(Long.parseLong(paramStr));
                break;
            case "126revisionStdTableData":
                result = apiService.revisionStdTableData(JSON.parseObject(paramStr, new TypeReference<List<SalaryStdDataEntity>>() {
                }, Feature.OrderedField));
                break;
            // An unknown name leaves result as the empty string, which click then shows as JSON.
            default:
                break;
        }

        return result;
    }

    /**
     * 定调薪记录接口测试
     * @param paramStr 入参字符串
     * @param methodName 接口方法名
     * @return 接口返参
     */
    private static Object getDecAdjApiResult(String paramStr, String methodName) {
        IDecAdjRecordSpiService apiService = IDecAdjRecordSpiService.get();

        Object result = "";
        switch (methodName) {
            case "201saveDecAdjRecords":
                // The record calls take a generic string-keyed map and are parsed without
                // Feature.OrderedField, unlike the standard-table cases.
                result = apiService.saveDecAdjRecords(JSON.parseObject(paramStr, new TypeReference<Map<String, Object>>() {
                }));
                break;
            case "202terminateByFile":
                result = apiService.terminateByFile(JSON.parseObject(paramStr, new TypeReference<Map<String, Object>>() {
                }));
                break;
            case "203getLastDecAdjRecords":
                result = apiService.getLastDecAdjRecords(JSON.parseObject(paramStr, new TypeReference<Map<String, Object>>() {
                }));
                break;
            case "204terminateByFileItem":
                result = apiService.terminateByFileItem(JSON.parseObject(paramStr, new TypeReference<Map<String, Object>>() {
                }));
                break;
            case "205terminateByAssignment":
                result = apiService.terminateByAssignment(JSON.parseObject(paramStr, new TypeReference<Map<String, Object>>() {
                }));
                break;
            case "206terminateByAssignmentItem":
                result = apiService.terminateByAssignmentItem(JSON.parseObject(paramStr, new TypeReference<Map<String, Object>>() {
                }));
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * 定调薪档案接口测试
     * @param paramStr 入参字符串
     * @param methodName 接口方法名
     * @return 接口返参
     */
    private static Object getAdjFileApiResult(String paramStr, String methodName) {
        IAdjFileInfoSpiService apiService = IAdjFileInfoSpiService.get();

        Object result = "";
        switch (methodName) {
            case "301saveAdjFile":
                result = apiService.saveAdjFile(JSON.parseObject(paramStr, new TypeReference<Map<String, Object>>() {
                }));
                break;
            case "302unableAdjFile":
                result = apiService.unableAdjFile(JSON.parseObject(paramStr, new TypeReference<Map<String, Object>>() {
                }));
                break;
            case "303abandonAdjFile":
                // The only call in this group that takes an id array instead of a JSON object.
                result = apiService.abandonAdjFile(JSON.parseObject(paramStr, new TypeReference<List<Long>>() {
                }));
                break;
            case "304matchAdjFileVersion":
                result = apiService.matchAdjFileVersion(JSON.parseObject(paramStr, new TypeReference<Map<String, Object>>() {
                }));
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * 在途单据校验接口测试
     * @param paramStr 入参字符串
     * @param methodName 接口方法名
     * @return 接口返参
     */
    private static Object getHcdmCommonApiResult(String paramStr, String methodName) {
        // The service returned here is not kept; the cases below call the static
        // DecAdjInTransitCheckHelper methods directly.
        IHcdmCommonSpiService.get();

        Object result = "";
        switch (methodName) {
            case "401inTransitCheckForApplyBill":
                // Case 401 needs two arguments, so the JSON object supplies params and curBillNos
                // through HcdmCommonApiVo's setters.
                HcdmCommonApiVo apiVo1 = JSON.parseObject(paramStr, new TypeReference<HcdmCommonApiVo>() {
                }, Feature.OrderedField);
                result = DecAdjInTransitCheckHelper.inTransitCheckForApplyBill(apiVo1.params, apiVo1.curBillNos);
                break;
            case "402inTransitCheckForCandyBill":
                result = DecAdjInTransitCheckHelper.inTransitCheckForCandyBill(JSON.parseObject(paramStr, new TypeReference<List<DecAdjInTransitCheckParam>>() {
                }, Feature.OrderedField));
                break;
            case "403inTransitCheckForDecAdjRecord":
                result = DecAdjInTransitCheckHelper.inTransitCheckForDecAdjRecord(JSON.parseObject(paramStr, new TypeReference<List<DecAdjInTransitCheckParam>>() {
                }, Feature.OrderedField));
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Reads the id list and count from the page model, checks them, parses the ids and hands off
     * to dealAdjConfirmNotify; any failed check shows a tip and stops before a service call.
     */
    private void conCurrentAdjConfirm(String btnKey) {
        DynamicObject dataObj = this.getModel().getDataEntity();

        // 获取多个并发操作配置
        String adjConfirmIdStr = dataObj.getString(ADJ_CONFIRM_USER);
        // getInt on an empty field gives whatever the data entity returns for it; zero or a
        // negative count is rejected just below.
        int opCount = dataObj.getInt(ADJ_CONFIRM_OP_COUNT);
        if (adjConfirmIdStr == null || adjConfirmIdStr.isEmpty()) {
            this.getView().showTipNotification("adjConfirm Id is null, please input adjConfirmId.");
            return;
        }

        if (opCount <= 0) {
            this.getView().showTipNotification("adjConfirm opCount need >= 0, please input opCount.");
            return;
        }
        // Ids must be comma-separated with no spaces: "12,34" gives [12, 34], a trailing comma as
        // in "12,34," is dropped by split, but "12, 34" or "12,,34" throws NumberFormatException
        // at parseLong.
        String[] split = adjConfirmIdStr.split(",");

        List<Long> adjConfirmPersonIds = new ArrayList<>(10);
        for (String str : split) {
            adjConfirmPersonIds.add(Long.parseLong(str));
        }

        dealAdjConfirmNotify(adjConfirmPersonIds, opCount, btnKey);
    }

    /**
     * Runs the selected call opCount times one after another on this thread, and after each round
     * appends a line with its index and elapsed milliseconds to the adjconfirm_result editor, then
     * adds a total line.
     */
    private void dealAdjConfirmNotify(List<Long> adjConfirmPersonIds, int opCount, String btnKey) {

        CodeEdit codeEditAp = (CodeEdit) this.getView().getControl("adjconfirm_result");

        // Cleared first so the editor shows only this run; every write after this reads the
        // current text back and appends to it.
        codeEditAp.setText("");
        // Start time for the whole loop, used in the total line after it ends.
        long outStartTime = System.currentTimeMillis();
        for (int index = 0; index < opCount; index++) {
            long startTime = System.currentTimeMillis();
            if (ADJ_CONFIRM_QUERY.equals(btnKey)) {
                Map<Long, Map<String, Object>> queryResult = adjApprovalApplicationService.queryAdjConfirmNotify(adjConfirmPersonIds);
                // Query rounds append the service result as JSON directly before that round's
                // timing line, with no separator between them.
                String tempData = codeEditAp.getText() == null ? "" : codeEditAp.getText();
                codeEditAp.setText(tempData + SerializationUtils.toJsonString(queryResult));
            } else if (ADJ_CONFIRM_ACK.equals(btnKey)) {
                // Agree and refuse are called once per id in each round, so 3 ids with opCount 2
                // make 6 service calls.
                for (Long adjConfirmPersonId : adjConfirmPersonIds) {
                    adjApprovalApplicationService.onLineConfirmAgree(adjConfirmPersonId);
                }
            } else if (ADJ_CONFIRM_GIVEUP.equals(btnKey)) {
                for (Long adjConfirmPersonId : adjConfirmPersonIds) {
                    adjApprovalApplicationService.onLineConfirmRefuse(adjConfirmPersonId);
                }
            }

            // The index starts at 0, so opCount 3 logs rounds 0, 1 and 2 and then a total line
            // reading "opCount = 3".
            String oneCountData =  btnKey + " opCount = " + index + " success, cost " + (System.currentTimeMillis() - startTime) + "ms \r\n";
            String tempData = codeEditAp.getText() == null ? "" : codeEditAp.getText();
            codeEditAp.setText(tempData + oneCountData);
        }
        // Total time covers all rounds, including the editor reads and writes done between service
        // calls.
        String oneCountData =  "opCount = " + opCount + " success, total cost " + (System.currentTimeMillis() - outStartTime) + "ms \r\n";
        String tempData = codeEditAp.getText() == null ? "" : codeEditAp.getText();
        codeEditAp.setText(tempData + oneCountData);
    }

    /**
     * 接口方法的参数vo对象, 用fastJson的序列化和反序列化测试入参, 非前端界面vo
     */
    private static class StdTableCommonApiVo {
        /**
         * Holds the union of the parameters that the multi-argument standard-table cases need;
         * each case reads only the fields its call uses and leaves the others as parsed or null.
         */
        List<Long> stdTableIds;
        String entity;
        String gradeRankRangeStr;
        Long stdTableVid;
        Long stdItemId;
        List<SalaryGradeEntity> gradeEntities;
        List<SalaryRankEntity> rankEntities;
        /**
         * A primitive, so it is false when the JSON leaves it out; all other fields are objects
         * and stay null.
         */
        boolean isUseRank;

        public void setStdTableIds(List<Long> stdTableIds) {
            this.stdTableIds = stdTableIds;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public void setGradeRankRangeStr(String gradeRankRangeStr) {
            this.gradeRankRangeStr = gradeRankRangeStr;
        }

        public void setStdTableVid(Long stdTableVid) {
            this.stdTableVid = stdTableVid;
        }

        public void setStdItemId(Long stdItemId) {
            this.stdItemId = stdItemId;
        }

        public void setGradeEntities(List<SalaryGradeEntity> gradeEntities) {
            this.gradeEntities = gradeEntities;
        }

        public void setRankEntities(List<SalaryRankEntity> rankEntities) {
            this.rankEntities = rankEntities;
        }

        /**
         * fastjson fills this field through the setter, so the JSON key follows the setter name
         * useRank, not the field name isUseRank.
         */
        public void setUseRank(boolean useRank) {
            isUseRank = useRank;
        }
    }

    /**
     * 接口方法的参数vo对象, 用fastJson的序列化和反序列化测试入参, 非前端界面vo
     */
    private static class HcdmCommonApiVo {
        /**
         * Filled from one JSON object for case 401: params is parsed into
         * DecAdjInTransitCheckParam items and curBillNos is a string array.
         */
        List<DecAdjInTransitCheckParam> params;
        List<String> curBillNos;

        public void setParams(List<DecAdjInTransitCheckParam> params) {
            this.params = params;
        }

        public void setCurBillNos(List<String> curBillNos) {
            this.curBillNos = curBillNos;
        }
    }
}
