/*
 * Scheduled entry that runs AttIntegrateBatchMsgPublishTask once per trigger.
 */
package kd.swc.hsas.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsas.business.attintegrate.AttIntegrateBatchMsgPublishTask;

/**
 * <p>
 * 考勤结果集成定时器
 * </p>
 */
public class AttIntegrateScheduleTask extends AbstractTask {
	
	private static final Log LOGGER = LogFactory.getLog(AttIntegrateScheduleTask.class);

	@Override
	public void execute(RequestContext rc, Map<String, Object> map) throws KDException {
		// Any error is logged and swallowed, so the task itself never reports a failure to the
		// scheduler.
		try{
			new AttIntegrateBatchMsgPublishTask(null).call();
		}catch (Exception exception){
			LOGGER.error("AttIntegrateScheduleTask.execute error:",exception);
		}
	}
}
