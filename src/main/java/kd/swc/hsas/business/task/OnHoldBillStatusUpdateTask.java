/*
 * Moves on-hold payroll bills whose release date has passed to the to-pay status. Every bill in
 * on-hold status is read with its id, status and release date. Each bill whose release date is set
 * and lies before the current date, per SWCDateTimeUtils.dayBefore, gets the to-pay code. The
 * changed bills are written back in one update call.
 */
package kd.swc.hsas.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class OnHoldBillStatusUpdateTask extends AbstractTask{

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
		SWCDataServiceHelper onHoldHelper = new SWCDataServiceHelper("hsas_onholdbill");
		
		String selectProperties = "id,status,releasedate";
		
		QFilter qFilter = new QFilter("status", "=", OnHoldStatusEnum.STATUS_ONHOLD.getCode()+"");
		
		DynamicObject[] dynamicObjects = onHoldHelper.query(selectProperties, new QFilter[] {qFilter});
		
		if(dynamicObjects == null || dynamicObjects.length==0) {
			return;
		}
		
		// The current time is taken once, so every bill in the run is compared against the same
		// moment.
		Date currDate = new Date();
		Date releaseDate = null;
		
		List<DynamicObject> needUpdateList = new ArrayList<>(dynamicObjects.length);
		for (DynamicObject dynamicObject : dynamicObjects) {
			releaseDate = dynamicObject.getDate("releasedate");
			
			// Bills without a release date stay on hold.
			if(releaseDate !=null) {
				// 释放日期小于当前时间
				if(SWCDateTimeUtils.dayBefore(releaseDate, currDate)) {
					dynamicObject.set("status", OnHoldStatusEnum.STATUS_TOPAY.getCode());

					needUpdateList.add(dynamicObject);
				}
				
			}
		}
		// update is called only when at least one bill changed.
		if(needUpdateList.size()>0) {
			DynamicObject[] needUpdateDatas = new DynamicObject[needUpdateList.size()];
			for (int index = 0; index < needUpdateList.size(); index++)
			{
				needUpdateDatas[index] = needUpdateList.get(index);
			}
			
			onHoldHelper.update(needUpdateDatas);
		}
		
	}

}
