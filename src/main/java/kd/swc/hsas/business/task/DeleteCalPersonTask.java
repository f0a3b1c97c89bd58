/*
 * Deletes calculation persons of one payroll task and returns a message for each person that could
 * not be deleted. Requested ids are split into those outside the user's data-rule permission,
 * those permitted but not in the uncalculated state, and the rest. Only the rest are deleted, in
 * batches of 5000, together with their result marks, proration data and cover data. Progress
 * counts go to the hsas app cache under a key built from the task id, and afterwards the person
 * count and task status are refreshed. The finally block always releases the task lock and the
 * delete operation on hsas_calpayrolltask.
 */
package kd.swc.hsas.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultMarkListHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 删除核算名单
 *
 */
public class DeleteCalPersonTask {

    private static final Log LOGGER = LogFactory.getLog(DeleteCalPersonTask.class);

    public List<String> execute(List<Long> ids, Long taskId) {
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

            QFilter filter = new QFilter("id", "in", ids);
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", CalPersonOperationEnum.OP_DELCALPERSON.getPermission());
            if (authorizedDataRuleQFilter != null) {
                authorizedDataRuleQFilter.forEach(filter::and);
            } else {
                // 无权限时增加恒假过滤
                filter.and("1", "!=", 1);
            }
            // Only ids passing both the id list and the data-rule filters come back, so with no
            // rule filter every id ends up in notHasPermIds.
            DynamicObjectCollection hasPermsDatas = helper.queryOriginalCollection("id", filter.toArray());
            Set<Long> hasPermIds = hasPermsDatas.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
            // Ids absent from the permitted result count as unpermitted, including ids that match
            // no record; only those the filenumber query below finds get a message.
            Set<Long> notHasPermIds = new HashSet<>(ids);
            notHasPermIds.removeAll(hasPermIds);


            QFilter permFilter = new QFilter("id", "in", hasPermIds);
            permFilter.and("calstatus", "!=", CalStateEnum.UNCAL.getCode());
            DynamicObjectCollection statusfails = helper.queryOriginalCollection("id,filenumber", permFilter.toArray());
            DynamicObjectCollection noPermFails=helper.queryOriginalCollection("id,filenumber",new QFilter("id", "in", notHasPermIds).toArray());
            List<String> errormsglist = new ArrayList<>(statusfails.size() + notHasPermIds.size());
            String errmsg = ResManager.loadKDString("%s：删除失败，只可对核算状态为“未计算”的核算人员记录操作删除。", "DeleteCalPersonTask_0", "swc-hsas-business", new Object[0]);
            String noPermMsg = ResManager.loadKDString("%s：很抱歉，您没有[删除][核算名单]的数据规则权限，请联系管理员。", "DeleteCalPersonTask_1", "swc-hsas-business", new Object[0]);
            statusfails.forEach(o -> errormsglist.add(String.format(Locale.ROOT, errmsg, o.getString("filenumber"))));
            noPermFails.forEach(o -> errormsglist.add(String.format(Locale.ROOT, noPermMsg, o.getString("filenumber"))));

            Set<Long> errids = statusfails.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());

            CalPersonOPProgressInfo progressinfo = new CalPersonOPProgressInfo();

            // Failures count as already finished. Example: 10 ids with 2 unpermitted and 1 not
            // uncalculated give fail 3, finish 3, remain 7; one batch of 7 then makes finish 10,
            // success 7, remain 0.
            progressinfo.setTotal(ids.size());
            progressinfo.setFail(errormsglist.size());
            progressinfo.setFailList(errormsglist);
            progressinfo.setFinish(errormsglist.size());
            progressinfo.setRemain(progressinfo.getTotal() - progressinfo.getFinish());

            ISWCAppCache appCache = SWCAppCache.get("hsas");
            // This mutates the caller's list, so it must be modifiable; partition below returns
            // views over it.
            ids.removeAll(errids);
            ids.removeAll(notHasPermIds);
            SalaryDetailResultMarkListHelper salaryDetailHelper=new SalaryDetailResultMarkListHelper();
            List<List<Long>> partition = Lists.partition(ids, 5000);
            for (List<Long> bathids : partition) {
                // The snapshot is stored before each batch is deleted, so during the loop the
                // cache lags one batch behind; the put after the loop stores the final counts.
                appCache.put(String.format(Locale.ROOT, "CAL_PERSON_DEL_CACHE_KEY_%s", taskId), progressinfo);
                helper.delete(bathids.toArray());
                // 删除核算结果标记表
                salaryDetailHelper.delCalPersonAndDelCalPersonMark(taskId, new HashSet<>(bathids));

                progressinfo.setFinish(progressinfo.getFinish() + bathids.size());
                progressinfo.setSuccess(progressinfo.getSuccess() + bathids.size());
                progressinfo.setRemain(progressinfo.getTotal() - progressinfo.getFinish());
                // 删除劳动情况数据
                deleteProration(bathids);
                //清理覆盖值
                CalResultCoverHelper.cleanPersonCoverData(bathids);
            }

            //更新人员数
            CalPersonListHelper.updatePersonCount(taskId);
            //更新核算任务状态
            PayrollTaskHelper.updateCalPayRollTaskStatus(taskId);

            appCache.put(String.format(Locale.ROOT, "CAL_PERSON_DEL_CACHE_KEY_%s", taskId), progressinfo);
            return errormsglist;
        }finally {
            // Runs in finally so both locks are released even if a query or delete throws.
            CalPersonHelper.releaseLock(taskId);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey());
        }

    }

    /**
     * 删除核算名单对应的劳动情况
     *
     * @param calPersonIdList 核算人员ID
     */
    public void deleteProration(List<Long> calPersonIdList) {
        if (CollectionUtils.isEmpty(calPersonIdList)) {
            return;
        }
        // One helper serves three entities in turn through setEntityName, so the rel query and
        // delete must run before it switches to hsas_prorationevent.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calprorationrel");
        QFilter[] filters = new QFilter[]{new QFilter("calpersonid", "in", calPersonIdList)};
        DynamicObject[] calProrationRels = helper.queryOriginalArray("id,prorationevent.id", filters);
        if (calProrationRels == null || calProrationRels.length == 0) {
            return;
        }
        Object[] pks = new Object[calProrationRels.length];
        // The same event id can appear several times when several links share an event; removeAll
        // below drops every copy.
        List<Long> eventIds = new LinkedList<>();
        for (int index = 0; index < calProrationRels.length; ++index) {
            pks[index] = calProrationRels[index].get("id");
            eventIds.add(calProrationRels[index].getLong("prorationevent.id"));
        }
        helper.delete(pks);
        // 更新不再被引用的劳动情况事件的引用状态
        DynamicObjectCollection existRels = helper.queryOriginalCollection("prorationevent.id", new QFilter[]{new QFilter("prorationevent.id", "in", eventIds)});
        Set<Long> existEventIdSet = existRels.stream().map(existRel -> existRel.getLong("prorationevent.id")).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(existEventIdSet)) {
            eventIds.removeAll(existEventIdSet);
        }
        if (!CollectionUtils.isEmpty(eventIds)) {
            helper.setEntityName("hsas_prorationevent");
            DynamicObject[] prorationEvents = helper.query(eventIds.toArray());
            for (DynamicObject prorationEvent : prorationEvents) {
                prorationEvent.set("referencestatus", "1");
            }
            helper.update(prorationEvents);
        }
        // 删除核算人员引用的劳动情况记录
        helper.setEntityName("hsas_slprorationrecord");
        // filters still matches on calpersonid, the condition used for the link query, now applied
        // to hsas_slprorationrecord.
        helper.deleteByFilter(filters);
    }
}
