/*
 * Applies account-change bills to pay details. Each bill entry whose pay detail is not abandoned
 * gets a newly reserved pay-detail id, which is recorded on the entry, and each bill is marked
 * done. The affected pay details are then reloaded. Each one is copied into a new record carrying
 * the entry's bank card and bank, and the original is marked abandoned with the account-change
 * reason. Both sets are saved, then pay state is written back for the affected calculation
 * persons.
 */
package kd.swc.hsas.business.service;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.common.dto.BankAccountModifyDTO;
import kd.swc.hsas.common.enums.PayDetailAbandonReasonEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * Description:更换账号单 后台service帮助类
 *
 */
public class BankAccountModifyServiceHelper {
    /**
     * Bills are always updated; the pay-detail steps run only if at least one entry qualified.
     */
    public static void bankAccountModify(DynamicObject[] dataEntities) {
        Map<Long, BankAccountModifyDTO> payDetailModifyMap = new HashMap<>(16);
        // Counts every entry, abandoned ones included, so more ids may be reserved than are used.
        // For example, two bills with 3 and 2 entries reserve 5 ids even if one entry is skipped.
        int idsSize = 0;
        for (DynamicObject modifyBill : dataEntities) {
            DynamicObjectCollection collection = modifyBill.getDynamicObjectCollection("entryentity");
            idsSize += collection.size();
        }
        long[] ids = DB.genLongIds("hsas_paydetail", idsSize);
        int index = 0;
        for (DynamicObject modifyBill : dataEntities) {
            DynamicObjectCollection collection = modifyBill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : collection) {
                DynamicObject payDetail = entry.getDynamicObject("paydetail");
                boolean abandonedStatus = payDetail.getBoolean("abandonedstatus");
                // An abandoned detail gets no new id and no replacement, but its bill is still
                // marked below.
                if (abandonedStatus){
                    continue;
                }
                Long payDetailId = payDetail.getLong("id");
                DynamicObject perBankCard = entry.getDynamicObject("modifyperbankcard");
                // The index advances only for qualifying entries, so the ids are used in order
                // without gaps.
                long id = ids[index++];
                BankAccountModifyDTO bankAccountModifyDTO = new BankAccountModifyDTO(id, perBankCard);
                // The map is keyed by the old pay-detail id; a later entry for the same detail
                // replaces the earlier mapping.
                payDetailModifyMap.put(payDetailId, bankAccountModifyDTO);
                entry.set("modifypaydetail", id);
            }
            modifyBill.set("billstatus", "C");
            modifyBill.set("updatestatus", "S");
        }
        // 更改账号单
        SWCDataServiceHelper modifyBillHelper = new SWCDataServiceHelper("hsas_acctmodifybill");
        modifyBillHelper.update(dataEntities);

        if (payDetailModifyMap.isEmpty()){
            return;
        }
        // 更改工资明细
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("id", "in", payDetailModifyMap.keySet());
        // All properties of the pay-detail entity are selected so the copy below carries every
        // field.
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties("hsas_paydetail");
        DynamicObject[] query = payDetailHelper.query(selectProperties, new QFilter[]{filter});
        DynamicObjectCollection collection = new DynamicObjectCollection();
        Set<Long> calPersonIdSet=new HashSet<>(16);
        for (DynamicObject payDetail : query) {
            Long payDetailId = payDetail.getLong("id");
            // 生成新工资明细
            DynamicObject modifyPayDetail = payDetailHelper.generateEmptyDynamicObject();
            // The copy is taken before the original is changed, so the new record keeps the
            // original's values rather than the abandoned flag and reason.
            HRDynamicObjectUtils.copy(payDetail, modifyPayDetail);
            //作废老的工资明细
            payDetail.set("abandonedstatus", Boolean.TRUE);
            payDetail.set("abandonedres", PayDetailAbandonReasonEnum.ACCOUNT_MODIFY.getDesc());
            //匹配更改账号单生成新的工资明细记录
            BankAccountModifyDTO bankAccountModifyDTO = payDetailModifyMap.get(payDetailId);
            if (bankAccountModifyDTO != null ){
                DynamicObject perBankCard = bankAccountModifyDTO.getPerBankCard();
                // The reserved id replaces the copied one, so the new record matches the id stored
                // in the bill entry's modifypaydetail.
                modifyPayDetail.set("id", bankAccountModifyDTO.getId());
                modifyPayDetail.set("perbankcard", perBankCard);
                // The bank is taken from the card's bankdeposit; with no card, the copied bank
                // value stays.
                if (perBankCard != null ){
                    modifyPayDetail.set("bank", perBankCard.getDynamicObject("bankdeposit"));
                }
                // The bill link and the agency-pay fields below are cleared only on the new
                // record; the abandoned original keeps its values.
                modifyPayDetail.set("acctmodifybill", null);
                modifyPayDetail.set("createtime", new Date());
                modifyPayDetail.set("creator", RequestContext.get().getCurrUserId());
                //支付失败的更改为未支付
                if (PayStateEnum.PAYFAIL.getCode().equals(modifyPayDetail.getString("paystate"))){
                    modifyPayDetail.set("paystate", PayStateEnum.UNPAY.getCode());
                }
                // 清除代发状态
                modifyPayDetail.set("agencypaystate", "0");
                modifyPayDetail.set("agencypaybill", null);
                collection.add(modifyPayDetail);
            }
            calPersonIdSet.add(payDetail.getLong("calpersonid"));
        }
        // The new records are saved before the originals are updated as abandoned. The write-back
        // then runs over every calpersonid collected in the loop.
        payDetailHelper.save(collection);
        payDetailHelper.update(query);
        // 更新核算人员状态
        new AgencyPayWriteBackService().updateCaltablePayState(calPersonIdSet);
    }

}
