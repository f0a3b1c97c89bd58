// Stand-in for the host platform's MessageCenterServiceHelper: records each sent message as a store row
// msg_message {title, content, tag, userids, type, entitynumber, bizdataid, tplscene, notifytype, sendtime}.
package kd.bos.servicehelper.workflow;

import java.util.Date;

import host.DataStore;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    /** Returns the id of the recorded message. */
    public static Long sendMessage(MessageInfo messageInfo) {
        DynamicObject message = DataStore.newObject("msg_message");
        message.set("title", messageInfo.getTitle());
        message.set("content", messageInfo.getContent());
        message.set("tag", messageInfo.getTag());
        message.set("userids", messageInfo.getUserIds() == null ? null : String.valueOf(messageInfo.getUserIds()));
        message.set("type", messageInfo.getType());
        message.set("entitynumber", messageInfo.getEntityNumber());
        message.set("bizdataid", messageInfo.getBizDataId());
        message.set("tplscene", messageInfo.getTplScene());
        message.set("notifytype", messageInfo.getNotifyType());
        message.set("sendtime", new Date());
        return Values.toLong(DataStore.save(message)[0]);
    }
}
