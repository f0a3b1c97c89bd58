/*
 * Writes payment results back to pay bill entries and their pay details, and reports the outcome
 * as a map holding "code" and "errorInfo". handPayResult asks the subclass to parse the raw
 * parameter into AgentPayResult objects, runs writeResultToAgentBill on them, and then joins the
 * failure reasons of the failed results into the message. writeResultToAgentBill loads the bill
 * entries, checks each result through the validateAgentPayBill hook, and copies the new state and
 * reason onto the loaded entries. It then loads the linked pay details, checks them through
 * validatePayDetail, and hands bills, details and the detail-to-entry map to the helper to
 * persist. The isOnlyValidate and isFinishValidate hooks let subclasses stop after one or both
 * checks without saving anything.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackErrorEnum;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackHelper;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;

/**
 * @Description 处理回写的基础类
 */
public abstract class AgentPayResultBaseHandler implements IAgentPayResultHandler {

    private static final Log logger = LogFactory.getLog(AgentPayResultBaseHandler.class);

    @Override
    public Object handPayResult(Map<String,Object> param){
        // Starts as "0" and becomes "500" whenever errorInfo ends up non-empty, whether it came
        // from per-result failures or from an exception.
        String code = "0";
        String errorInfo;
        try {
            List<AgentPayResult> agentPayResults = parseParam(param);
            writeResultToAgentBill(agentPayResults, isOnlyValidate());
            // Empty when every result succeeded or when the parsed list is null or empty, so those
            // cases keep code "0".
            errorInfo = getReturnMsg(agentPayResults);
            logger.info("[PayResult]AgentPayResultBaseHandler handPayResult agentPayResults is {}.", agentPayResults);
        }catch (Exception e){
            // Any exception thrown by parsing, validation or saving, including the KDException
            // from the map parser, lands here and is reported with its message inside the
            // localized text.
            logger.info("[PayResult]AgentPayResultBaseHandler handPayResult error:{}", e);
            errorInfo = ResManager.loadKDString("薪酬回写异常：%s。","AgentPayResultBaseHandler_0","swc-hsas-business",new Object[] {e.getMessage()});
        }

        if (!StringUtils.isEmpty(errorInfo)){
            code = "500";
        }
        Map<String,Object> resultMap = Maps.newHashMapWithExpectedSize(2);
        resultMap.put("code", code);
        resultMap.put("errorInfo", errorInfo);
        return resultMap;
    }

    /**
     * 根据参数类型，回写代发单&代发明细 状态
     * @param agentPayResults 封装起来的代发单结果信息
     * @param isOnlyValidate 是否仅校验数据
     */
    protected void writeResultToAgentBill(List<AgentPayResult> agentPayResults, boolean isOnlyValidate) {
        // A null list, which the bill-object parser returns when "info" is missing, ends the call
        // with nothing written; getReturnMsg then returns "" and the caller gets code "0".
        if (CollectionUtils.isEmpty(agentPayResults)){
            logger.info("[PayResult]AgentPayResultBaseHandler writeResultToAgentBill agentPayResults is null...");
            return;
        }
        // 查询代发单分录
        DynamicObject[] billDyns = AgentPayResultWriteBackHelper.queryAgentPayBill(agentPayResults);
        // Keyed by bill entry id; the values are entries inside billDyns, so the fields set below
        // change the same objects that updatePayStatus later saves.
        Map<Long, DynamicObject> dbAgentPayBillEntryDyn = AgentPayResultWriteBackHelper.transToPayBillEntryMap(billDyns);

        Map<Long, DynamicObject> payDetailIdAndAgentEntryDynMap = Maps.newHashMapWithExpectedSize(agentPayResults.size());
        // Kept across the whole loop instead of stopping at the first failure, so every result
        // gets checked and carries its own failure reason.
        boolean isValid = true;
        for (AgentPayResult payResult : agentPayResults) {
            long entryId = payResult.getPayBillEntryId();
            DynamicObject entryDyn = dbAgentPayBillEntryDyn.get(entryId);
            if (entryDyn == null){
                payResult.writeBackFail(AgentPayResultWriteBackErrorEnum.COMMON_DATANOTEXIST.getErrorMsg());
                isValid = false;
                continue;
            }
            if (!validateAgentPayBill(payResult,entryDyn)){
                isValid = false;
                continue;
            }
            // Stored on the result so that validatePayDetail can find the matching pay detail; if
            // two entries point to the same detail, the later one overwrites the earlier in the
            // map.
            long detailId = entryDyn.getLong("paydetail.id");
            payResult.setDetailId(detailId);
            payDetailIdAndAgentEntryDynMap.put(detailId,entryDyn);
            // Only changes the loaded objects in memory; nothing is saved unless every check
            // passes and updatePayStatus runs.
            entryDyn.set("paystate",payResult.getPayState());
            entryDyn.set("failreason",payResult.getFailReason());
        }

        // One failed entry cancels the whole batch. In validate-only mode with isFinishValidate
        // true, processing also stops here, before any pay details are queried.
        if (!isValid || (isOnlyValidate && isFinishValidate())){
            return;
        }

        // Only entries that passed are in the map, and this point is reached only when all entries
        // passed.
        DynamicObject[] detailDyns = AgentPayResultWriteBackHelper.queryPayDetailDyns(payDetailIdAndAgentEntryDynMap.keySet());
        Map<Long,DynamicObject> payDetailDynMap = AgentPayResultWriteBackHelper.transToIdAndDynMap(detailDyns);

        isValid = validatePayDetail(agentPayResults,payDetailDynMap);
        // Validate-only handlers that did not finish early stop here, after the detail checks and
        // before anything is saved.
        if (!isValid || isOnlyValidate){
            return;
        }

        // The only write step; it is reached only when both the entry checks and the detail checks
        // passed and the handler is not validate-only.
        AgentPayResultWriteBackHelper.updatePayStatus(billDyns,detailDyns,payDetailIdAndAgentEntryDynMap);
    }

    /**
     * 仅校验时，是否在校验代发单后结束，不再校验代发明细
     */
    protected boolean isFinishValidate(){
        // Default false, so validate-only mode also runs the detail checks unless a subclass
        // overrides this.
        return false;
    }

    /**
     * 校验代发明细
     */
    protected boolean validatePayDetail(List<AgentPayResult> agentPayResults, Map<Long, DynamicObject> payDetailDynMap) {
        // Default accepts every detail; an override must call writeBackFail on each failing result
        // so that its reason reaches the response.
        return true;
    }

    /**
     * 更新代发单&代发明细状态前，校验代发单
     */
    protected boolean validateAgentPayBill(AgentPayResult payResult, DynamicObject entryDyn) {
        // Default accepts every entry; an override that returns false should also mark the result
        // failed, or the batch stops without any message.
        return true;
    }

    /**
     * 是否仅校验数据
     */
    protected boolean isOnlyValidate() {
        // Default false, meaning the checked changes are saved.
        return false;
    }

    /**
     * 根据参数类型，解析成统一的代发中间实体数据,数据接收类型不一致，例如：bos业务流→动态对象、pts业务流→Map
     */
    protected abstract List<AgentPayResult> parseParam(Map<String, Object> param);

    /**
     * 设置代发状态和失败原因
     * @param agentPayResult 代发结果
     */
    protected abstract void fillAgentPayResult(AgentPayResult agentPayResult);

    /**
     * 返回接口的处理结果
     *
     * @param agentPayResults 处理结果集合
     */
    private String getReturnMsg(List<AgentPayResult> agentPayResults){
        if (CollectionUtils.isEmpty(agentPayResults)){
            return "";
        }
        // Failures are joined with ";", so two failed results with reasons A and B give "A;B".
        List<String> msgs = agentPayResults.stream()
                .filter(obj -> !obj.isWriteBackSuccess())
                .map(AgentPayResult::getBackFailReason).collect(Collectors.toList());
        return String.join(";",msgs);
    }
}
