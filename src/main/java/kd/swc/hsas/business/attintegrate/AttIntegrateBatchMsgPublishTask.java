/*
 * Publishes one message per attendance integration batch log whose msgstate is "0" and then marks
 * that log complete. It runs as a pool task submitted by AttIntegrateManager.dispatchTask, under
 * the context it was given or, when given none, the thread's own. An exception stops the loop, so
 * logs not yet reached stay at "0" for a later run.
 */
package kd.swc.hsas.business.attintegrate;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.mq.AttIntegratePublisher;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.MessageStateEnum;

/**
 * 批量发送消息处理
 */
public class AttIntegrateBatchMsgPublishTask implements Callable {
    private static final Log LOGGER = LogFactory.getLog(AttIntegrateBatchMsgPublishTask.class);
    /**
     * 上下文
     */
    private RequestContext requestContext;

    public AttIntegrateBatchMsgPublishTask(RequestContext requestContext) {
        this.requestContext = requestContext;
    }



    @Override
    public Object call() throws Exception {
        // Errors are logged on the pool thread that runs the task, then passed on to the caller.
        try {
            return doCall();
        } catch (Exception e) {
            LOGGER.warn("AttIntegrateBatchMsgPublishTask Error occurs", e);
            throw e;
        }
    }

    private Object doCall() throws Exception {
        if (requestContext != null) {
            RequestContext.copyAndSet(requestContext);
        }
        // Snapshot taken after the copy. It serves as the template for per-creator contexts and is
        // put back in the finally block, so contexts created in the loop don't outlive the task.
        final RequestContext currentContext = RequestContext.get();

        // 查询待发送消息的批次日志
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_attintegbatchlog");
        // Selects every batch log in state "0", not only those of one summary log, so a run also
        // sends batches left pending by earlier runs.
        DynamicObject[] batchLogs = helper.query("id,msgstate,creator.id",
                new QFilter[]{new QFilter("msgstate", "=", "0")});

        try {
            for (DynamicObject batchLog : batchLogs) {
                Long batchLogId = batchLog.getLong("id");
                Long creatorId = batchLog.getLong("creator.id");

                // Without a passed-in context, each batch gets a context whose user is the batch
                // creator, with tenant, account, org and language taken from the snapshot.
                if (requestContext == null) {
                    RequestContextCreator.createBatch(currentContext.getTenantId(), currentContext.getAccountId(),
                            String.valueOf(creatorId), currentContext.getOrgId(), currentContext.getLang(), false);
                }

                Map<String, Object> param = new HashMap<>(2);
                param.put("batchLogId", batchLogId);
                param.put("creatorId", creatorId);
                AttIntegratePublisher.publishIntegrateBatchMsg(param);

                // 更新批次日志消息处理状态
                batchLog.set("msgstate", MessageStateEnum.COMPLETE.getCode());
                helper.saveOne(batchLog);
            }
        } finally {
            RequestContext.copyAndSet(currentContext);
        }

        return null;
    }
}
