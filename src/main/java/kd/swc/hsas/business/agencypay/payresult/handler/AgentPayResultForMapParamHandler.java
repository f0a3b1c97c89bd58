/*
 * Converts a nested map parameter into AgentPayResults. The nesting runs from refundPayInfos
 * through entryInfos and sourceInfos down to sourceEntryPks, and each id in sourceEntryPks yields
 * one result. Unlike the bill-object variant, any missing level throws a KDException, which the
 * base handler catches and reports with code "500". Every result is created as successful, and the
 * concrete handler's fillAgentPayResult then sets its state and reason.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackErrorEnum;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description pts业务流 参数为 Map 处理回写的抽象类
 */
public abstract class AgentPayResultForMapParamHandler extends AgentPayResultBaseHandler {

    private static Log logger = LogFactory.getLog(AgentPayResultForMapParamHandler.class);

    @Override
    @SuppressWarnings({"unchecked"})
    protected List<AgentPayResult> parseParam(Map<String, Object> param) {
        if (param == null) {
            logger.info("[PayResult]AgentPayResultForMapParamHandler parseParam param is null...");
            // Only this case formats the error message with the name "param"; the other
            // missing-key cases use the raw message.
            throw new KDException(new ErrorCode(AgentPayResultWriteBackErrorEnum.COMMON_PARAMISNULL.getCode(), MessageFormat.format(AgentPayResultWriteBackErrorEnum.COMMON_PARAMISNULL.getErrorMsg(), "param")));
        }
        Object refundPayInfos = param.get("refundPayInfos");
        if (refundPayInfos == null) {
            logger.info("[PayResult]AgentPayResultForMapParamHandler parseParam refundPayInfos is null...");
            throw new KDException(new ErrorCode(AgentPayResultWriteBackErrorEnum.COMMON_PARAMISNULL.getCode(), AgentPayResultWriteBackErrorEnum.COMMON_PARAMISNULL.getErrorMsg()));
        }

        // The cast is unchecked, so a value of another type fails during iteration with
        // ClassCastException, which is also reported as code "500".
        List<Map<String, Object>> refundPayInfoList = (List<Map<String, Object>>) refundPayInfos;
        List<AgentPayResult> agentPayResults = Lists.newArrayListWithCapacity(refundPayInfoList.size());
        for (Map<String, Object> refundPayInfoMap : refundPayInfoList) {
            Object entryInfos = refundPayInfoMap.get("entryInfos");
            if (entryInfos == null){
                logger.info("[PayResult]AgentPayResultForMapParamHandler parseParam entryInfos is null...");
                throw new KDException(new ErrorCode(AgentPayResultWriteBackErrorEnum.COMMON_PARAMISNULL.getCode(), AgentPayResultWriteBackErrorEnum.COMMON_PARAMISNULL.getErrorMsg()));
            }
            List<Map<String, Object>> entryInfoList = (List<Map<String, Object>>) entryInfos;
            for (Map<String, Object> entryInfoMap : entryInfoList) {
                // Read per entryInfo and shared by every source entry listed under it.
                String failReason = MapUtils.getString(entryInfoMap, "reason");
                Object sourceInfos = entryInfoMap.get("sourceInfos");
                // Results are added straight into the shared list.
                parseSourceInfos(sourceInfos, failReason, agentPayResults);
            }
        }
        return agentPayResults;
    }

    @SuppressWarnings({"unchecked"})
    protected void parseSourceInfos(Object sourceInfos, String failReason, List<AgentPayResult> agentPayResults){
        if (sourceInfos == null){
            logger.info("[PayResult]AgentPayResultForMapParamHandler parseParam sourceInfos is null...");
            throw new KDException(new ErrorCode(AgentPayResultWriteBackErrorEnum.COMMON_PARAMISNULL.getCode(), AgentPayResultWriteBackErrorEnum.COMMON_PARAMISNULL.getErrorMsg()));
        }
        List<Map<String,Object>> sourceInfoList = (List<Map<String,Object>>) sourceInfos;
        for (Map<String, Object> sourceInfoMap : sourceInfoList) {
            // MapUtils.getLong gives null when "sourcePk" is missing or cannot be converted.
            Long srcBillId = MapUtils.getLong(sourceInfoMap, "sourcePk");
            Object sourceEntryPks = sourceInfoMap.get("sourceEntryPks");
            if (sourceEntryPks == null){
                logger.info("[PayResult]AgentPayResultForMapParamHandler parseParam sourceEntryPks is null...");
                throw new KDException(new ErrorCode(AgentPayResultWriteBackErrorEnum.COMMON_PARAMISNULL.getCode(), AgentPayResultWriteBackErrorEnum.COMMON_PARAMISNULL.getErrorMsg()));
            }
            // Elements are cast to Long only as the loop reads them, so a list holding other
            // number types fails at that point with ClassCastException.
            List<Long> srcEntIds = (List<Long>) sourceEntryPks;
            for (Long srcEntId : srcEntIds) {
                // The success flag is fixed to true because this input carries no success flag for
                // each entry.
                AgentPayResult agentPayResult = new AgentPayResult(srcBillId, srcEntId, true, failReason);
                fillAgentPayResult(agentPayResult);
                agentPayResults.add(agentPayResult);
            }
        }
    }

}
