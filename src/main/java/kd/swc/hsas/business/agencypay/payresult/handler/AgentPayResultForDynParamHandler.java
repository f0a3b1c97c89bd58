/*
 * Adapts calls whose "info" entry holds an array of DynamicObject bills. Each row of a bill's
 * "entry" collection becomes one AgentPayResult, taking the row's source ids and success flag and
 * the bill-level reason. The base map is then collapsed into a single return value.
 */
package kd.swc.hsas.business.agencypay.payresult.handler;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description bos业务流 参数为 动态对象。处理回写的抽象类
 */
public abstract class AgentPayResultForDynParamHandler extends AgentPayResultBaseHandler {

    private static Log logger = LogFactory.getLog(AgentPayResultForDynParamHandler.class);

    @Override
    protected List<AgentPayResult> parseParam(Map<String, Object> param) {
        // A missing param or "info" returns null rather than throwing, which the base treats as an
        // empty batch with code "0".
        if (param == null){
            logger.info("[PayResult]AgentPayResultForDynParamHandler parseParam param is null...");
            return null;
        }

        Object info = param.get("info");
        if (info == null){
            logger.info("[PayResult]AgentPayResultForDynParamHandler parseParam info is null...");
            return null;
        }
        // The array elements are cast to DynamicObject one by one, so a wrong type fails with
        // ClassCastException inside the base try block and becomes code "500".
        Object[] casAgentBillArr = (Object[])info;
        List<AgentPayResult> agentPayResults = Lists.newArrayListWithCapacity(casAgentBillArr.length);
        for (Object casAgentBillObj : casAgentBillArr) {
            DynamicObject casAgentBill = (DynamicObject) casAgentBillObj;
            // Read once per bill and shared by all of its entry rows.
            String failReason = casAgentBill.getString("reason");
            DynamicObjectCollection entry = casAgentBill.getDynamicObjectCollection("entry");
            for (DynamicObject ent : entry) {
                long srcBillId = ent.getLong("sourcebillid");
                long srcEntId = ent.getLong("sourceentryid");
                boolean isSuccess = ent.getBoolean("e_issuccess");
                AgentPayResult agentPayResult = new AgentPayResult(srcBillId, srcEntId, isSuccess, failReason);
                // Lets the concrete handler set the pay state and reason before the result joins
                // the list.
                fillAgentPayResult(agentPayResult);
                agentPayResults.add(agentPayResult);
            }
        }
        return agentPayResults;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public Object handPayResult(Map<String, Object> param) {
        // Outside validate-only mode this always returns null. In validate-only mode it returns
        // null for code "0", or else the joined errorInfo text.
        Object map = super.handPayResult(param);
        if (map != null){
            Map<String,Object> resultMap = (Map<String,Object>) map;
            if (isOnlyValidate() && !CollectionUtils.isEmpty(resultMap)){
                String code = MapUtils.getString(resultMap,"code");
                if (StringUtils.equals(code,"0"))
                    return null;
                return MapUtils.getString(resultMap,"errorInfo");
            }
        }
        return null;
    }

}
