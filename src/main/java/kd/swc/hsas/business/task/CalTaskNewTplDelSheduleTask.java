/*
 * Scheduled task whose execute body is empty, so each run finishes at once and changes nothing.
 */
package kd.swc.hsas.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class CalTaskNewTplDelSheduleTask extends AbstractTask {

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// 无需处理
	}
}
