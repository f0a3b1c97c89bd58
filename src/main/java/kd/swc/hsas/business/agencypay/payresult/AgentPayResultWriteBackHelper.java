/*
 * Writes agency-pay results back to salary agency-pay bills and their pay-detail rows. Callers
 * query the bills and pay details by ID and build ID-to-object maps from them, then call
 * updatePayStatus. That method recalculates each bill's status and counts from its entries' pay
 * states, maps each entry's state onto the linked pay detail and saves both inside one new
 * transaction. After the details are saved, the pay state of the related calculation-list rows is
 * refreshed as well.
 */
package kd.swc.hsas.business.agencypay.payresult;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.business.agencypay.payresult.vo.AgentPayResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资代发回写助手类
 *
 */
public class AgentPayResultWriteBackHelper {

    private static final Log logger = LogFactory.getLog(AgentPayResultWriteBackHelper.class);

    /**
     * 更新状态
     *
     * @param agentPayBillDyns 代发单
     * @param payDetailDyns 发放明细
     * @param payDetailIdAndAgentEntryDynMap 薪资发放明细行 ID和代发单分录动态对象映射
     */
    public static void updatePayStatus(DynamicObject[] agentPayBillDyns, DynamicObject[] payDetailDyns,
            Map<Long, DynamicObject> payDetailIdAndAgentEntryDynMap) {

        // requiresNew opens a transaction separate from any caller transaction, so rolling back
        // here does not undo the caller's work.
        TXHandle tx = TX.requiresNew();
        try {
            logger.info("[PayResult]AgentPayResultWriteBackHelper 财务工资代发单反写薪资代发单事务开启...");
            // 1 更新代发单状态
            updateAgentPayBillStatus(agentPayBillDyns);
            // 2 更新发放明细
            updatePayDetailStatus(payDetailDyns, payDetailIdAndAgentEntryDynMap);
            logger.info("[PayResult]AgentPayResultWriteBackHelper 财务工资代发单反写薪资代发单事务完成...");
        } catch (Exception e) {
            // The exception is logged and rethrown after rollback, so callers see that the
            // write-back failed.
            logger.error("[PayResult]AgentPayResultWriteBackHelper 财务工资代发单反写薪资代发单付款状态异常，错误信息为：{}", e.getMessage());
            tx.markRollback();
            throw e;
        } finally {
            // Closing in finally ends the transaction on both paths; the failure path marks it for
            // rollback before this point.
            tx.close();
        }
    }

    /**
     * 更新代发单状态
     *
     * @param agentPayBillDyns 代发单
     */
    public static void updateAgentPayBillStatus(DynamicObject[] agentPayBillDyns) {
        logger.info("[PayResult]AgentPayResultWriteBackHelper 更新代发单状态开始...");
        // A null array returns before anything is saved.
        if (agentPayBillDyns == null)
            return;

        int paidCount;
        int unpaycount;
        int payFaildCount;
        DynamicObjectCollection agentPayEntryDyns;
        for (DynamicObject dyn : agentPayBillDyns) {
            agentPayEntryDyns = dyn.getDynamicObjectCollection("entryentity");
            paidCount = 0;
            unpaycount = 0;
            payFaildCount = 0;
            // Entry state "1" counts as paid, "-1" as failed, and any other value, including null,
            // as unprocessed. For example, entries 1, -1 and 0 give 1, 1 and 1: unprocessed is not
            // zero and paid plus failed is not zero, so the status becomes J. Entries 1 and -1
            // only give K, entries all 0 give B, and a bill with no entries also gets K because
            // its unprocessed count stays 0.
            for (DynamicObject entryDyn : agentPayEntryDyns) {
                String payState = entryDyn.getString("paystate");
                if (SWCStringUtils.equals("1", payState))
                    // 代发单分录付款状态为已付款
                    paidCount++;
                else if (SWCStringUtils.equals("-1", payState))
                    payFaildCount++;
                else
                    unpaycount++;

            }
            // 没有未处理分录，变为“已完成”，全部未付款，变为“提交成功”，其他，变为“部分完成”
            if (unpaycount == 0)
                dyn.set("auditstatus", "K");
            else if (paidCount == 0 && payFaildCount == 0)
                dyn.set("auditstatus", "B");
            else
                dyn.set("auditstatus", "J");

            // unpaycount on the bill takes the failed-entry tally; entries still unprocessed are
            // not included in either stored count.
            dyn.set("unpaycount", payFaildCount);
            dyn.set("paidcount", paidCount);
        }

        // Every bill is saved in one batch after all counts are set, inside the caller's
        // transaction when called from updatePayStatus.
        new SWCDataServiceHelper("hsas_agencypaybill").update(agentPayBillDyns);
        logger.info("[PayResult]AgentPayResultWriteBackHelper 更新代发单状态结束...");
    }

    /**
     * 更新发放明细数据
     *
     * @param payDetailDyns 发放明细
     * @param payDetailIdAndAgentEntryDynMap 薪资发放明细行 ID和代发单分录动态对象映射
     */
    public static void updatePayDetailStatus(DynamicObject[] payDetailDyns,
            Map<Long, DynamicObject> payDetailIdAndAgentEntryDynMap) {
        logger.info("[PayResult]AgentPayResultWriteBackHelper 更新发放明细状态开始...");
        // With no mapping or no details, the method returns before saving details and before
        // refreshing calculation-list rows.
        if (CollectionUtils.isEmpty(payDetailIdAndAgentEntryDynMap) || payDetailDyns == null)
            return;

        Long payDetailId;
        DynamicObject agentPayEntryDyn;
        Date payedTime;
        String agentPayState;
        String detailPayState;
        // One timestamp is shared by every detail paid in this batch.
        Date currTime = new Date();
        // 核算列表Id集合
        Set<Long> caltableIdSet = new HashSet<>(16);
        for (DynamicObject dyn : payDetailDyns) {
            payDetailId = dyn.getLong("id");
            agentPayEntryDyn = payDetailIdAndAgentEntryDynMap.get(payDetailId);
            // Details with no mapped entry keep their values but are still passed to the batch
            // update below.
            if (agentPayEntryDyn != null) {
                agentPayState = agentPayEntryDyn.getString("paystate");
                // payedtime is reset for every mapped detail, so a detail whose entry is no longer
                // "1" has any earlier paid time cleared.
                payedTime = null;
                if (SWCStringUtils.equals("1", agentPayState))
                    // 代发单分录付款状态为已付款
                    payedTime = currTime;

                // 获取对应的薪资发放明细付款状态
                detailPayState = getDetailPayState(agentPayState);
                dyn.set("paystate", detailPayState);
                dyn.set("payedtime", payedTime);
                // 获取核算列表Id
                caltableIdSet.add(dyn.getLong("calpersonid"));
            }
        }

        new SWCDataServiceHelper("hsas_paydetail").update(payDetailDyns);
        logger.info("[PayResult]AgentPayResultWriteBackHelper 更新核算列表数据开始...");
        // 更新核算列表数据
        new AgencyPayWriteBackService().updateCaltablePayState(caltableIdSet);
        logger.info("[PayResult]AgentPayResultWriteBackHelper 更新核算列表数据结束...");
        logger.info("[PayResult]AgentPayResultWriteBackHelper 更新发放明细状态结束...");
    }

    /**
     * 根据薪资代发单付款状态获取对应的发放明细付款状态
     *
     * @param agentPayState 薪资代发单付款状态
     * @return 发放明细付款状态
     */
    public static String getDetailPayState(String agentPayState) {
        // "1" maps to PAID, "-1" to PAYFAIL, and any other value, including null, to PAYING.
        String payStateMapping;
        if (SWCStringUtils.equals("1", agentPayState))
            // 薪资代发单付款状态为已付款，映射为SWC-已支付
            payStateMapping = PayStateEnum.PAID.getCode();
        else if (SWCStringUtils.equals("-1", agentPayState))
            // 薪资代发单付款状态为付款失败，映射为SWC-支付失败
            payStateMapping = PayStateEnum.PAYFAIL.getCode();
        else
            // 其他付款状态，映射为SWC-支付中
            payStateMapping = PayStateEnum.PAYING.getCode();
        return payStateMapping;
    }

    /**
     * 根据代发单ID,查询出最新的代发单数据
     *
     * @param agentPayResults 反写DTO
     * @return 代发单动态对象数组
     */
    public static DynamicObject[] queryAgentPayBill(List<AgentPayResult> agentPayResults) {
        // A null or empty list gives null, which updateAgentPayBillStatus accepts as "nothing to
        // update".
        if (CollectionUtils.isEmpty(agentPayResults))
            return null;
        // 所有代发单Id
        Set<Long> agentPayBillIds = agentPayResults.stream().map(AgentPayResult::getPayBillId)
                .collect(Collectors.toSet());

        // Collecting into a set means a bill named by several results is queried once.
        return queryAgentPayBill(agentPayBillIds);
    }

    /**
     * 根据代发单ID,查询出最新的代发单数据
     *
     * @param agentPayBillIds 代发单Id集合
     * @return 代发单动态对象数组
     */
    public static DynamicObject[] queryAgentPayBill(Set<Long> agentPayBillIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
                "hsas_agencypaybill");
        QFilter qFilter = new QFilter("id", "in", agentPayBillIds);
        // These are the fields that updateAgentPayBillStatus reads and sets, plus the entry's
        // pay-detail link and fail reason.
        String properties = "auditstatus,unpaycount,paidcount,entryentity.id,entryentity.paydetail,entryentity.paystate,entryentity.failreason";
        return serviceHelper.query(properties, new QFilter[] { qFilter });
    }

    /**
     * 将代发单分录数据集合转换为分录 ID 和分录动态对象映射
     *
     * @param agentPayBillDyns 代发单动态对象数组
     * @return 分录 ID 和分录动态对象映射
     */
    public static Map<Long, DynamicObject> transToPayBillEntryMap(DynamicObject[] agentPayBillDyns) {
        // A null input gives an empty map rather than null, so callers can call get on it
        // directly.
        if (agentPayBillDyns == null)
            return Maps.newHashMapWithExpectedSize(0);
        Map<Long, DynamicObject> dbAgentPayBillEntryDyn = Maps
                .newHashMapWithExpectedSize(agentPayBillDyns.length);
        Arrays.stream(agentPayBillDyns).forEach(obj -> {
            DynamicObjectCollection dynamicObjectCollection = obj
                    .getDynamicObjectCollection("entryentity");
            dynamicObjectCollection.forEach((en) -> {
                // Keys are entry IDs across all bills; if an ID repeats, the later entry replaces
                // the earlier one.
                dbAgentPayBillEntryDyn.put(en.getLong("id"), en);
            });
        });
        return dbAgentPayBillEntryDyn;
    }

    /**
     * 查询批量查询薪资发放明细
     *
     * @param payDetailIds 薪资发放明细Ids
     * @return 薪资发放明细动态对象数组
     */
    public static DynamicObject[] queryPayDetailDyns(Set<Long> payDetailIds) {
        // Null or empty IDs give null, which transToIdAndDynMap turns into an empty map.
        if (CollectionUtils.isEmpty(payDetailIds))
            return null;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        String selectProperties = "id,paystate,calpersonid,payedtime,abandonedstatus,agencypaybill,acctmodifybill.billstatus";
        QFilter filter = new QFilter("id", "in", payDetailIds);
        QFilter[] filters = { filter };
        return helper.query(selectProperties, filters);
    }

    /**
     * 将发放明细数据集合转换为薪资发放明细 ID 和薪资发放明细动态对象映射
     *
     * @param payDetailDyns 薪资发放明细动态对象数组
     * @return 薪资发放明细 ID 和薪资发放明细动态对象映射
     */
    public static Map<Long, DynamicObject> transToIdAndDynMap(DynamicObject[] payDetailDyns) {
        if (payDetailDyns == null || payDetailDyns.length == 0)
            return Maps.newHashMapWithExpectedSize(0);
        // The merge function keeps the first object when two rows share an ID, so toMap does not
        // throw on duplicates.
        Map<Long, DynamicObject> dbPayDetailDyns = Arrays.stream(payDetailDyns).collect(
                Collectors.toMap(k -> k.getLong("id"), k -> k, (k1, k2) -> k1));
        return dbPayDetailDyns;
    }

}
