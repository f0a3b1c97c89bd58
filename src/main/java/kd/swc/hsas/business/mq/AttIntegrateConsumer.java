/*
 * Handles attendance-integration messages: the body is read as a map, its fields go to
 * AttIntegrateManager.dispatchTask, and the message is acknowledged only after dispatch returns,
 * or denied if any step throws.
 */
package kd.swc.hsas.business.mq;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hsas.business.attintegrate.AttIntegrateManager;

public class AttIntegrateConsumer  implements MessageConsumer {

    private static final Log log = LogFactory.getLog(AttIntegrateConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend,MessageAcker messageAcker)
    {
        try{
            log.info("message id:{}, body -> {}", messageId, JSON.toJSONString(message));
            // A missing fileQuantity fails on int unboxing and a wrongly typed field fails on its
            // cast; both reach the catch and deny the message.
            Map<String,Object> msg = (Map<String,Object>)message;
            String version = (String)msg.get("version");
            int fileQuantity = (int)msg.get("fileQuantity");
            Long creatorId = (Long)msg.get("creatorId");
            // dataType falls back to "1" only when the key is absent; an explicit null stays null.
            String dataType = (String)msg.getOrDefault("dataType","1");
            //开始任务分发
            AttIntegrateManager attIntegrateManager = new AttIntegrateManager();
            attIntegrateManager.dispatchTask(version, fileQuantity, creatorId,dataType);
            //确认任务
            messageAcker.ack(messageId);
        } catch(Exception e){
            log.info("message consume error,id:{}, body -> {}, error:{}", messageId, JSON.toJSONString(message), e);
            messageAcker.deny(messageId);
        }

    }

}
