package kd.swc.hsas.business.cal.service;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipOperationDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * 工资条发放与回收：维护核算名单的工资条状态
 */
public class CalSalarySlipService {

    private static final Log LOGGER = LogFactory.getLog(CalSalarySlipService.class);

    /**
     * 发放工资条：所选核算名单的工资条状态置为已发放，完成后释放任务的发放工资条锁
     */
    public void sendSalarySlip(CalSalarySlipOperationDTO dto) {
        List<Long> taskIdList = dto.getTaskIdList();
        try {
            int count = updateSalaryStatus(taskIdList, dto.getCalList(), null, ReleaseStateEnum.RELEASED);
            LOGGER.info("sendSalarySlip tasks={}, released={}", taskIdList, count);
        } finally {
            for (Long taskId : taskIdList) {
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId),
                        CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
            }
        }
    }

    /**
     * 回收工资条：已发放的工资条状态置为已回收
     */
    public void recoverSalarySlip(List<Long> taskIdList, List<Long> calPersonIdList) {
        int count = updateSalaryStatus(taskIdList, calPersonIdList, ReleaseStateEnum.RELEASED, ReleaseStateEnum.RECOVERED);
        LOGGER.info("recoverSalarySlip tasks={}, recovered={}", taskIdList, count);
    }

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
        DynamicObject[] calPersons = helper.query("id,salarystatus,modifier,modifytime", new QFilter[] {filter});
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
        return calPersons.length;
    }
}
