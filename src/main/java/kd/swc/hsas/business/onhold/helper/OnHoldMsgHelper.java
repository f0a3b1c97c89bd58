/*
 * Sends one message-center notice per on-hold bill to its creator, merging saved and updated
 * bills. Each sent bill's msgstatus is set to "1" so a later call skips it, and these marks are
 * saved in one batch after all messages go out.
 */
package kd.swc.hsas.business.onhold.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 停缓发单的消息通知：通知停发单的创建人，发送后标记为已发送
 */
public class OnHoldMsgHelper {

    private static final Log LOGGER = LogFactory.getLog(OnHoldMsgHelper.class);

    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    private OnHoldMsgHelper() {
    }

    public static void sendOnHoldMsgByBillCollection(String scene, DynamicObjectCollection savedBills,
            DynamicObjectCollection updatedBills) {
        List<DynamicObject> bills = new ArrayList<>(16);
        if (savedBills != null) {
            bills.addAll(savedBills);
        }
        if (updatedBills != null) {
            bills.addAll(updatedBills);
        }
        List<DynamicObject> sentBills = new ArrayList<>(bills.size());
        String title = ResManager.loadKDString("停缓发通知", "OnHoldMsgHelper_0", SWC_HSAS_BUSINESS, new Object[0]);
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            long creatorId = bill.getLong("creator");
            // Unsaved bills (id 0), bills without a creator, and bills already marked are skipped;
            // e.g. a bill marked "1" by an earlier call sends nothing.
            if (billId == 0L || creatorId == 0L || "1".equals(bill.getString("msgstatus"))) {
                continue;
            }
            MessageInfo msgInfo = new MessageInfo();
            msgInfo.setTitle(title);
            // The content embeds the description of the bill's current int status through
            // OnHoldStatusEnum.getDesc.
            msgInfo.setContent(ResManager.loadKDString("停缓发单已生效，当前状态：{0}。", "OnHoldMsgHelper_1", SWC_HSAS_BUSINESS,
                    new Object[] {OnHoldStatusEnum.getDesc(bill.getInt("status"))}));
            msgInfo.setTag(title);
            msgInfo.setUserIds(Collections.singletonList(creatorId));
            msgInfo.setType("message");
            msgInfo.setEntityNumber("hsas_onholdbill");
            msgInfo.setBizDataId(billId);
            // The scene given by the caller is passed on as the template scene.
            msgInfo.setTplScene(scene);
            MessageCenterServiceHelper.sendMessage(msgInfo);
            // A bill is marked only after sendMessage returns; an exception there ends the loop
            // before the batch update, so marks set in this call are not saved.
            bill.set("msgstatus", "1");
            sentBills.add(bill);
        }
        if (!sentBills.isEmpty()) {
            new SWCDataServiceHelper("hsas_onholdbill").update(sentBills.toArray(new DynamicObject[0]));
            LOGGER.info("sendOnHoldMsgByBillCollection scene={}, sent={}", scene, sentBills.size());
        }
    }
}
