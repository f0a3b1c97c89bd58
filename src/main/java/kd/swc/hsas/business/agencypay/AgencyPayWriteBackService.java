/*
 * Writes pay-state changes back between pay details, agency bills and calculation persons through
 * SWCDataServiceHelper. updateCaltablePayState loads the non-abandoned pay details of the given
 * calculation persons, groups them by calpersonid and hands the groups to writeBackCalPerson.
 * writeBackCalPerson rolls each group into one pay status and updates only the hsas_calperson rows
 * whose status changed. Separate entry points recount an agency bill's totalcount after details
 * are abandoned, and set the paystate of given details to paying or unpaid when they are submitted
 * to or withdrawn from cas.
 */
package kd.swc.hsas.business.agencypay;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class AgencyPayWriteBackService {
    /**
     * Property name of the detail pay state, used both to select and to set it.
     */
    private static final String PAY_STATE = "paystate";

    /**
     * 回写薪资核算表发放状态。
     *
     * @param calPersonIdSet
     * @return void
     */
    public void updateCaltablePayState(Set<Long> calPersonIdSet) {
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        // Abandoned details are filtered out, so they never count toward a person's roll-up.
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdSet);
        filter.and(new QFilter("abandonedstatus", "=", false));
        QFilter[] filters = new QFilter[]{filter};
        String selectProperties = "paystate,agencypaystate,calpersonid,bankofferstatus";
        DynamicObject[] paydetails = detailHelper.query(selectProperties, filters);
        // Groups details by calculation person. A person with no matching detail gets no group and
        // therefore keeps its current paystatus.
        Map<Long, DynamicObjectCollection> groupMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject detail : paydetails) {
            long calPersonId = detail.getLong("calpersonid");
            DynamicObjectCollection detailCol = groupMap.get(calPersonId);
            if (detailCol == null) {
                detailCol = new DynamicObjectCollection();
            }
            detailCol.add(detail);
            groupMap.put(calPersonId, detailCol);
        }

        // calPersonIdSet is passed on as well because the update step reloads persons by these
        // ids, not by the map keys.
        writeBackCalPerson(calPersonIdSet, groupMap);
    }

    /**
     * 回写发放状态至薪资核算表中
     */
    private void writeBackCalPerson(Set<Long> calPersonIdSet, Map<Long, DynamicObjectCollection> groupMap) {
        SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_calperson");
        // 核算表发放明细状态
        Map<Long, PayStateEnum> tablePayStateMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<Long, DynamicObjectCollection> tableDetail : groupMap.entrySet()) {
            Long calPersonId = tableDetail.getKey();
            DynamicObjectCollection detailCol = tableDetail.getValue();
            // 发放状态明细标识
            int unPay = 0;
            int paid = 0;
            int paying = 0;
            int unPrepare = 0;
            int payFail = 0;
            // total counts every detail, including any whose paystate matches none of the four
            // codes, so such details stop unPay or paid from reaching total.
            int total = detailCol.size();
            for (DynamicObject detail : detailCol) {
                String paystate = detail.getString(PAY_STATE);
                String agencypaystate = detail.getString("agencypaystate");
                String bankofferstatus = detail.getString("bankofferstatus");
                // 未发放
                if (SWCStringUtils.equals(paystate, PayStateEnum.UNPAY.getCode())) {
                    unPay++;
                }
                // 已发放
                else if (SWCStringUtils.equals(paystate, PayStateEnum.PAID.getCode())) {
                    paid++;
                }
                // 发放失败
                else if (SWCStringUtils.equals(paystate, PayStateEnum.PAYFAIL.getCode())) {
                    payFail++;
                }
                // 发放中
                else if (SWCStringUtils.equals(paystate, PayStateEnum.PAYING.getCode())) {
                    paying++;
                }
                // 不是已生成且电子联行接口状态为待导出或已失效的，待生成代发数+1
                if (!SWCStringUtils.equals(agencypaystate, AgencyPayStateEnum.GENERATED.getCode()) && (SWCStringUtils.equals(bankofferstatus, BankOfferEnum.UNDEXPORT.getCode()) || SWCStringUtils.equals(bankofferstatus, BankOfferEnum.INVALIDED.getCode()))) {
                    unPrepare++;
                }
            }
            // 核算表更新发放状态
            if (total == 0) {
                tablePayStateMap.put(calPersonId, PayStateEnum.UNCREATE);
                continue;
            }
            // 未发放明细数=总数
            if (unPay == total) {
                // Example: two unpaid details, neither generated and both with bank offer status
                // UNDEXPORT or INVALIDED, give UNPAY. If one of them is already generated,
                // unPrepare is 1 and the person gets PREPAREPAY.
                if (total == unPrepare) {
                    tablePayStateMap.put(calPersonId, PayStateEnum.UNPAY);
                } else {
                    // 并非所有明细都待生成代发单时，核算表发放状态为PREPAREPAY
                    tablePayStateMap.put(calPersonId, PayStateEnum.PREPAREPAY);
                }
                continue;
            }

            // 已发放明细数=总数
            if (paid == total) {
                tablePayStateMap.put(calPersonId, PayStateEnum.PAID);
                continue;
            }

            // 发放中/已发放明细数包含部分数
            if (paying > 0 || paid > 0) {
                tablePayStateMap.put(calPersonId, PayStateEnum.PAYING);
                continue;
            }

            // 发放失败
            if (payFail > 0) {
                tablePayStateMap.put(calPersonId, PayStateEnum.PAYFAIL);
                continue;
            }
            // Reached when unpaid details are mixed with details whose paystate matches none of
            // the counters.
            tablePayStateMap.put(calPersonId, PayStateEnum.UNPAY);
        }
        String selectFields = "id,paystatus,modifier,modifytime";
        QFilter filter = new QFilter("id", "in", calPersonIdSet);
        // Rows are reloaded by the original id set; ids with no computed status are skipped in the
        // loop below.
        DynamicObject[] calList = calHelper.query(selectFields, new QFilter[]{filter});
        DynamicObjectCollection updateCol = new DynamicObjectCollection();
        // One user id and one timestamp are shared by every row changed in this batch.
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (DynamicObject cal : calList) {
            long calPersonId = cal.getLong("id");
            String paystateStr = null;
            String oldPayStateStr = cal.getString("paystatus");
            PayStateEnum payStateEnum = tablePayStateMap.get(calPersonId);
            if (payStateEnum != null) {
                paystateStr = payStateEnum.getCode();
            }
            // Only rows whose status actually changes are stamped with modifier and modifytime and
            // collected for the update.
            if (SWCStringUtils.isNotEmpty(paystateStr) && !SWCStringUtils.equals(paystateStr, oldPayStateStr)) {
                cal.set("paystatus", paystateStr);
                cal.set("modifier", currUserId);
                cal.set("modifytime", date);
                updateCol.add(cal);
            }
        }

        DynamicObject[] updateArr = new DynamicObject[updateCol.size()];
        updateArr = updateCol.toArray(updateArr);
        // The update runs even when no row changed, with an empty array.
        calHelper.update(updateArr);
    }

    /**
     * 当代发单发放明细被兜底且保存后，重新计算代发单总人数。
     *
     * @param payDetailDys
     */
    public void updateDetailWriteBackAgencyPayBillTotalCount(List<DynamicObject> payDetailDys) {
        // 修改代发单总人数
        if (payDetailDys == null || payDetailDys.isEmpty()) {
            return;
        }
        // 获取发放明细ID
        Set<Long> payDetailIds = new HashSet<>(payDetailDys.size());
        for (DynamicObject payDetailDy : payDetailDys) {
            // Only input details currently marked ABANDON trigger a recount; here onholdstatus is
            // compared with the string form of the code.
            if (String.valueOf(OnHoldStatusEnum.ABANDON.getCode()).equals(payDetailDy.getString("onholdstatus"))) {
                payDetailIds.add(payDetailDy.getLong("id"));
            }
        }
        // If no detail is abandoned, no bill needs recounting.
        if (payDetailIds.isEmpty()) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter qFilter = new QFilter("id", "in", payDetailIds);
        // Collects the agencypaybill id of each abandoned detail; the set drops duplicates when
        // several details share a bill.
        DynamicObject[] payDetails = helper.query("id,agencypaybill.id", qFilter.toArray());
        Set<Long> agencyIds = new HashSet<>(16);
        for (DynamicObject payDetail : payDetails) {
            agencyIds.add(payDetail.getLong("agencypaybill.id"));
        }

        helper = new SWCDataServiceHelper("hsas_agencypaybill");
        QFilter qilter = new QFilter("id", "in", agencyIds);
        // Bills are reloaded with all their entry rows and each row's detail onholdstatus, so the
        // count reflects every detail on the bill, not only the ones passed in.
        DynamicObject[] agencyPayDys = helper.query("totalcount,entryentity,entryentity.paydetail,entryentity.paydetail.onholdstatus", qilter.toArray());
        for (DynamicObject agencyPayDy : agencyPayDys) {
            int total = 0;
            DynamicObjectCollection entryEntity = agencyPayDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                // 被兜底的，不计入总人数数量
                if (OnHoldStatusEnum.ABANDON.getCode() == entry.getInt("paydetail.onholdstatus")) {
                    continue;
                }
                total++;
            }
            agencyPayDy.set("totalcount", total);
        }
        // All recounted bills are saved together.
        helper.save(agencyPayDys);
    }

    /**
     * 代发明细提交到关联CAS后，回写代发明细发放状态为【发放中】
     *
     * @param detailId 代发明细Id
     * @return void
     */
    public void submitCasWriteBackDetail(Set<Long> detailId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Only paystate is loaded; setDetailPaystate changes it in memory and update then persists
        // the details.
        QFilter filter = new QFilter("id", "in", detailId);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject[] details = helper.query(PAY_STATE, filters);
        setDetailPaystate(details, PayStateEnum.PAYING);
        helper.update(details);
    }

    /**
     * 代发明细从关联CAS反提交后，回写代发明细发放状态为【未发放】
     *
     * @param detailId 代发明细Id
     * @return void
     */
    public void unSubmitCasWriteBackDetail(Set<Long> detailId) {
        // Same flow as submitCasWriteBackDetail, with UNPAY as the target state.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("id", "in", detailId);
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject[] details = helper.query(PAY_STATE, filters);
        setDetailPaystate(details, PayStateEnum.UNPAY);
        helper.update(details);
    }

    /**
     * Sets the same code on every given detail without saving; callers persist the array
     * afterwards.
     */
    private void setDetailPaystate(DynamicObject[] details, PayStateEnum paystate) {
        for (DynamicObject detail : details) {
            detail.set(PAY_STATE, paystate.getCode());
        }
    }
}
