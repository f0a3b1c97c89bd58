/*
 * Moves the salary-slip status of payroll-list records (hsas_calperson) between states.
 * sendSalarySlip builds a status filter from the chosen scope and queries each task's records that
 * pass that task's release rule. It writes the RELEASED status through setSalaryStatus and then
 * messages the people behind those records. recoverSalarySlip goes through updateSalaryStatus,
 * which queries records by a from-state and hands them to the same setSalaryStatus writer.
 * sendSalarySlip releases each task's OP_CREATESALARY lock in a finally block, even on an early
 * return or an exception.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsas.common.enums.ReleaseSalarySlipEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipMSGDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipOperationDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 工资条发放与回收：维护核算名单的工资条状态
 */
public class CalSalarySlipService {

    private static final Log LOGGER = LogFactory.getLog(CalSalarySlipService.class);

    /**
     * 发放工资条：按所选范围（未发放与发放失败的、已回收与已失效的）和各任务的发放规则，
     * 所选核算名单的工资条状态置为已发放，并按显示方案的消息渠道通知每个发放到的人员；完成后释放任务的发放工资条锁
     */
    public void sendSalarySlip(CalSalarySlipOperationDTO dto) {
        // Read outside the try block so that the finally block can release the lock of every task.
        List<Long> taskIdList = dto.getTaskIdList();
        try {
            // A null filter means neither scope option was ticked. Returning here still runs the
            // finally block, so the locks are released.
            QFilter stateFilter = getSalaryStatusFilter(dto);
            if (stateFilter == null || SWCListUtils.isEmpty(taskIdList)) {
                LOGGER.info("sendSalarySlip tasks={}, nothing chosen to release", taskIdList);
                return;
            }
            // The release rule of every task is fetched in one call and then looked up per task
            // inside the loop.
            Map<Long, ReleaseSalarySlipEnum> releaseRules = PaySalarySlipHelper.getReleaseSalarySlip(taskIdList);
            // One helper serves both the per-task queries and the single update at the end.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            List<DynamicObject> released = new ArrayList<>(16);
            for (Long taskId : taskIdList) {
                QFilter filter = new QFilter("caltask.id", "=", taskId);
                // An empty selection means every record of the task is in scope; otherwise only
                // the selected record ids are.
                if (!SWCListUtils.isEmpty(dto.getCalList())) {
                    filter.and("id", "in", dto.getCalList());
                }
                QFilter ruleFilter = PaySalarySlipHelper.getCanReleaseSalaryCalPersonFilter(releaseRules.get(taskId));
                // All three filters must hold. The selected fields are those that setSalaryStatus
                // writes, plus the person id that sendReleaseMessage needs. For example, two tasks
                // with 3 matching records each give 6 entries in released and one update.
                released.addAll(Arrays.asList(helper.query("id,salarystatus,modifier,modifytime,salaryfile.person.id",
                        new QFilter[] {filter, ruleFilter, stateFilter})));
            }
            // Statuses are saved before any message is sent, so a failure while messaging leaves
            // these records released.
            setSalaryStatus(helper, released.toArray(new DynamicObject[0]), ReleaseStateEnum.RELEASED);
            // sent counts messages, not people. With 2 channels and 3 reachable people, it is 6.
            int sent = sendReleaseMessage(dto.getViewDTO(), released);
            LOGGER.info("sendSalarySlip tasks={}, released={}, messages={}", taskIdList, released.size(), sent);
        } finally {
            // Runs on every exit path, including the early return and exceptions.
            for (Long taskId : taskIdList) {
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId),
                        CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
            }
        }
    }

    /**
     * 发放范围：isPayUnCreate 为未发放与发放失败的，isPayCreate 为已回收与已失效的；都未选时为 null
     */
    private QFilter getSalaryStatusFilter(CalSalarySlipOperationDTO dto) {
        // Boolean.TRUE.equals treats a null flag as not chosen.
        QFilter unPayFilter = Boolean.TRUE.equals(dto.getPayUnCreate())
                ? PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusUnPayFilter() : null;
        QFilter payedFilter = Boolean.TRUE.equals(dto.getPayCreate())
                ? PaySalarySlipHelper.getCanReleaseSalaryCalPersonSalaryStatusPayedFilter() : null;
        // If the unpaid scope was not chosen, only the paid filter is left, and it is null when
        // neither scope was ticked.
        if (unPayFilter == null) {
            return payedFilter;
        }
        // When both scopes are chosen, a record matching either status group qualifies.
        return unPayFilter.or(payedFilter);
    }

    /**
     * 按显示方案的每个消息渠道通知发放到的人员（核算名单的薪资档案人员对应的用户），返回发送的消息数
     */
    @SuppressWarnings("unchecked")
    private int sendReleaseMessage(CalSalarySlipViewDTO viewDTO, List<DynamicObject> released) {
        // With no channels or no released records, nothing is sent and the HR person service is
        // not called.
        if (viewDTO == null || SWCListUtils.isEmpty(viewDTO.getMsgDtos()) || released.isEmpty()) {
            return 0;
        }
        List<Long> personIds = new ArrayList<>(released.size());
        for (DynamicObject calPerson : released) {
            long personId = calPerson.getLong("salaryfile.person.id");
            // Person ids of 0 are left out of the user lookup.
            if (personId != 0L) {
                personIds.add(personId);
            }
        }
        // The HR person service takes its ids under the key "person".
        Map<String, List<Long>> idMaps = new HashMap<>(1);
        idMaps.put("person", personIds);
        Map<String, Object> result = (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIPersonService", "getUserIdByPersonInfo", new Object[] {idMaps});
        // The reply's "data" maps person id to a map whose "user" entry is the user id.
        Map<Long, Map<String, Long>> personUsers = result == null ? null
                : (Map<Long, Map<String, Long>>) result.get("data");
        if (personUsers == null) {
            // With no mapping, no one is notified, but the released statuses saved earlier stay.
            return 0;
        }
        // The text is built once for all recipients. A null remark becomes empty so that the word
        // "null" is not printed in place of {1}.
        String content = ResManager.loadKDString("您的工资条“{0}”已发放，请查收。{1}", "CalSalarySlipService_0",
                "swc-hsas-business", new Object[] {viewDTO.getCaption(), viewDTO.getRemark() == null ? "" : viewDTO.getRemark()});
        int sent = 0;
        for (DynamicObject calPerson : released) {
            // Looked up per record, so the same person on two released records gets messaged for
            // each record.
            Map<String, Long> userInfo = personUsers.get(calPerson.getLong("salaryfile.person.id"));
            // A person without a user is logged and skipped and does not add to the count.
            if (userInfo == null || userInfo.get("user") == null) {
                LOGGER.info("sendSalarySlip calPerson={} has no user, not told", calPerson.getLong("id"));
                continue;
            }
            // One message per channel of the display scheme, each carrying that channel's template
            // scene and notify type.
            for (CalSalarySlipMSGDTO msgDto : viewDTO.getMsgDtos()) {
                MessageInfo msgInfo = new MessageInfo();
                msgInfo.setTitle(viewDTO.getCaption());
                msgInfo.setContent(content);
                msgInfo.setTag(viewDTO.getCaption());
                msgInfo.setUserIds(Collections.singletonList(userInfo.get("user")));
                msgInfo.setType("message");
                msgInfo.setEntityNumber("hsas_calperson");
                // Ties the message to the payroll-list record it announces.
                msgInfo.setBizDataId(calPerson.getLong("id"));
                msgInfo.setTplScene(msgDto.getTplScenel());
                msgInfo.setNotifyType(msgDto.getNotifyType());
                MessageCenterServiceHelper.sendMessage(msgInfo);
                sent++;
            }
        }
        return sent;
    }

    /**
     * 回收工资条：已发放的工资条状态置为已回收
     */
    public void recoverSalarySlip(List<Long> taskIdList, List<Long> calPersonIdList) {
        // Only records currently RELEASED move to RECOVERED. The count is the number of records
        // updated.
        int count = updateSalaryStatus(taskIdList, calPersonIdList, ReleaseStateEnum.RELEASED, ReleaseStateEnum.RECOVERED);
        LOGGER.info("recoverSalarySlip tasks={}, recovered={}", taskIdList, count);
    }

    /**
     * An empty task list returns 0 without a query. An empty calPersonIdList covers every record
     * of the tasks. A null fromState matches any status.
     */
    private int updateSalaryStatus(List<Long> taskIdList, List<Long> calPersonIdList, ReleaseStateEnum fromState,
            ReleaseStateEnum toState) {
        if (SWCListUtils.isEmpty(taskIdList)) {
            return 0;
        }
        QFilter filter = new QFilter("caltask.id", "in", taskIdList);
        if (!SWCListUtils.isEmpty(calPersonIdList)) {
            filter.and("id", "in", calPersonIdList);
        }
        if (fromState != null) {
            filter.and("salarystatus", "=", fromState.getCode());
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Only the fields that setSalaryStatus writes are loaded.
        DynamicObject[] calPersons = helper.query("id,salarystatus,modifier,modifytime", new QFilter[] {filter});
        setSalaryStatus(helper, calPersons, toState);
        return calPersons.length;
    }

    /**
     * Every record gets the same timestamp and the current user. An empty array skips the database
     * update.
     */
    private void setSalaryStatus(SWCDataServiceHelper helper, DynamicObject[] calPersons, ReleaseStateEnum toState) {
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("salarystatus", toState.getCode());
            calPerson.set("modifier", userId);
            calPerson.set("modifytime", now);
        }
        if (calPersons.length > 0) {
            helper.update(calPersons);
        }
    }
}
