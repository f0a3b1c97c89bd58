// Stand-in for the sibling module's CalRequestHelper: calculation requests kept as rows of "hsas_calrequest", the entity the calculation code reads and deletes.
package kd.swc.hsbp.business.calrequest;

import java.util.Date;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalRequestHelper {

    private static final String ENTITY = "hsas_calrequest";

    private CalRequestHelper() {
    }

    public static String getBatchNum() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static void saveCalRequest(Long calTaskId, int totalCount, String requestType, String status,
        Long calRecordId, String batchNum) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        DynamicObject request = helper.generateEmptyDynamicObject();
        request.set("caltask", calTaskId);
        request.set("totalcount", totalCount);
        request.set("requesttype", requestType);
        request.set("status", status);
        request.set("calrecord", calRecordId);
        request.set("batchnum", batchNum);
        request.set("createtime", new Date());
        helper.saveOne(request);
    }

    public static void updateCalRequest(Long calRecordId, String status) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        DynamicObject[] requests = helper.query("id,status,modifytime", new QFilter[] {new QFilter("calrecord", "=", calRecordId)});
        for (DynamicObject request : requests) {
            request.set("status", status);
            request.set("modifytime", new Date());
        }
        helper.update(requests);
    }
}
