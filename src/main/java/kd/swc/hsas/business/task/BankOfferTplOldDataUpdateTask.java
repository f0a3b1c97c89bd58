/*
 * Migrates old bank offer templates in one pass and then disables its own schedule. Every template
 * is loaded with its detail rows. setSeqEntry runs before updateFieldEntry on each template, so
 * the added sequence row is also visited by the field pass. A single update call then writes all
 * templates back.
 */
package kd.swc.hsas.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 银行报盘模板定时器：修改发放模板的旧数据
 * 描述：开启序号时在明细首行新增一行，字段名称：序号
 *      字段来源为2且查询表为空的明细，查询表设置为hsas_bankofferexport
 */
public class BankOfferTplOldDataUpdateTask extends AbstractTask {

	private static Log logger = LogFactory.getLog(BankOfferTplOldDataUpdateTask.class);

	@SuppressWarnings("unchecked")
	public void execute(RequestContext rc, Map<String, Object> map) throws KDException {
		// Any error is logged with its exception and swallowed; the schedule is disabled only
		// after a successful update, so it reruns.
		try {
			MainEntityType mainType = (MainEntityType) EntityMetadataCache
					.getDataEntityType("hsas_bankoffertpl");
			// Entry type of the detailent collection, used by setSeqEntry to create new detail
			// rows.
			EntityType type = ((EntityType) mainType.getAllEntities().get("detailent"));
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankoffertpl");
			String selectProperties = "id,isshowseq,detailent.seq,fieldname,fieldsource,fieldvalue,fieldquerytable,fieldselect"
									  + ",fieldlength,fixway,fixcontent,isshowthousandth,isnull";
			// 1 = 1 matches every template.
			QFilter filter = new QFilter("1", "=", 1);
			DynamicObject[] dynamicObjects = helper.query(selectProperties, 
					new QFilter[]{filter});
			// With no templates the method returns early and the schedule stays enabled.
			if(dynamicObjects == null || dynamicObjects.length == 0) {
				return;
			}
			for (DynamicObject dynamicObject : dynamicObjects) {
				setSeqEntry(dynamicObject,type);
				updateFieldEntry(dynamicObject);
			}
			// All templates are written back together, only after both passes have finished.
			helper.update(dynamicObjects);

			ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			// Only the schedule is disabled here, not the job.
			service.disableSchedule(taskInfo.getScheduleId());

		} catch (Exception e) {
			logger.error("update bankoffertpl failed!", e);
		}
	}

	/**
	 * 当开启序号字段时，若模板中无序号行则在首增加一行序号
	 * @param tplData 发放模板
	 * @param type 发放模板从表类型
	 */
	private void setSeqEntry(DynamicObject tplData, EntityType type) {
		boolean isShowSeq = tplData.getBoolean("isshowseq");
		if(isShowSeq) {
			DynamicObjectCollection detailEntCol = tplData.getDynamicObjectCollection("detailent");
			// Only the first row is checked; a source of 3 there is taken to mean the sequence row
			// already exists.
			if(!detailEntCol.isEmpty()) {
				DynamicObject entry = detailEntCol.get(0);
				if("3".equals(entry.getString("fieldsource"))) {
					return;
				}
			}
			//增加序号行
			DynamicObject detailEnt  = (DynamicObject) type.createInstance();
			// Seq 0 together with insertion at index 0 places the new row before all existing
			// rows.
			detailEnt.set("seq", 0);
			detailEnt.set("fieldname", ResManager.loadKDString("序号", "BankOfferTplOldDataUpdateTask_0", "swc-hsas-business", new Object[0]));
			detailEnt.set("fieldsource", "3");
			detailEntCol.add(0, detailEnt);

		}
	}

	/**
	 * 根据旧数据替换从表中的值
	 * @param tplData 发放模板(旧数据)
	 */
	private void updateFieldEntry(DynamicObject tplData) {
		DynamicObjectCollection detailEntCol = tplData.getDynamicObjectCollection("detailent");
		for (DynamicObject detailEnt : detailEntCol) {
			String fieldSource = detailEnt.getString("fieldsource");
			String fieldQueryTable = detailEnt.getString("fieldquerytable");
			if ("2".equals(fieldSource) && SWCStringUtils.isEmpty(fieldQueryTable)){
                // fieldSource值为2且fieldQueryTable的值(即表名)为空时，设置为hsas_bankofferexport
				detailEnt.set("fieldquerytable", "hsas_bankofferexport");
			}
		}
	}
}
