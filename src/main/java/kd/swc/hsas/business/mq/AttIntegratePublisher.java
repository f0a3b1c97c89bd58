/*
 * Sends a parameter map to the swc-region attendance-integration batch queue, opening a fresh
 * publisher for every call and closing it afterwards.
 */
package kd.swc.hsas.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class AttIntegratePublisher {

    private static final Log log = LogFactory.getLog(AttIntegratePublisher.class);
    private static final String MQ_REGION = "swc";
    private static final String HSAS_INTEGRATE_BATCH_QUEUE = "kd.swc.hscs.attdataintegrate_queue";//考勤数据归集批次流水号队列

    /**
     * 提交考勤归集批次任务
     */
    public static void publishIntegrateBatchMsg(Map<String,Object> param) {
        log.info("publishIntegrateBatchMsg start");
        MessagePublisher publisher = null;
        try{
            publisher = MQFactory.get().createSimplePublisher(MQ_REGION, HSAS_INTEGRATE_BATCH_QUEUE);
            publisher.publish(param);
        } catch (Exception e) {
            log.error("send mq error", e);
        } finally {
            // publisher stays null if creation itself threw, so close is skipped then.
            if(null != publisher){
                publisher.close();
            }
        }
        log.info("publishIntegrateBatchMsg end");
    }
}
