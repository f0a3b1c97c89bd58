/*
 * Turns change record entities into new hsas_bizdatamodifyrecord objects and saves them in one
 * call, stamping each with the current user as creator and modifier and one shared timestamp.
 */
package kd.swc.hsas.business.bizdata.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BizDataModifyRecHelper {


	/**
	 * A null list throws NullPointerException at size(); an empty list still reaches save with a
	 * zero-length array.
	 */
	public static void saveBizDataModifyRec(List<BizDataModifyRecEntity> dataModifyRecEntitys) {
		SWCDataServiceHelper bizDataRecHelper = new SWCDataServiceHelper("hsas_bizdatamodifyrecord");
		DynamicObjectType objType = EntityMetadataCache.getDataEntityType("hsas_bizdatamodifyrecord");
		// Read once before the loop, so every record in the batch gets the same user.
		long userId = RequestContext.get().getCurrUserId();
		// One Date shared by all records, so creation and modify times match across the batch and
		// within each record.
		Date date = new Date();
		List<DynamicObject> recordList = new ArrayList<DynamicObject>(dataModifyRecEntitys.size());
		for(BizDataModifyRecEntity data : dataModifyRecEntitys){
			DynamicObject dyn = (DynamicObject) objType.createInstance();
			dyn.set("salaryfile", data.getSalaryFileId());
			dyn.set("bizitemgroup", data.getBizItemGroupId());
			dyn.set("bizdatanum", data.getBizDataNum());
			dyn.set("opbizdatanum", data.getOpBizDataNum());
			dyn.set("bizitem", data.getBizItemId());
			dyn.set("updatefield", data.getUpdateField());
			dyn.set("beforeupdate", data.getBeforeUpdate());
			dyn.set("afterupdate", data.getAfterUpdate());
			dyn.set("description", data.getDescription());
			dyn.set("datasources", data.getDataSources());
			dyn.set("operate", data.getOperate());
			dyn.set("dataid", data.getDataId());
			dyn.set("modeltype", data.getModelType());
			dyn.set("creator", userId);
			dyn.set("createtime", date);
			dyn.set("modifier", userId);
			dyn.set("modifytime", date);
			recordList.add(dyn);
		}
		// Saves only after every object is built, so all records go to the store in a single call.
		bizDataRecHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
	}
}
