/*
 * Serves two separate calls that share no state. getTaskInfo reads one hsas_calpayrolltask by id
 * in a single query, pulling its names and the names, bsed and bsled fields of its payroll group
 * version, calculation rule version and pay subject version, plus payroll date, count, period and
 * currency details. updateOnHoldStatus passes a batch of ids to
 * OnHoldBillHelper.updatePayDetailStatus with the ABANDON status code.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

public class HSASCalListHelper {

    public final Log log = LogFactory.getLog(HSASCalListHelper.class);
    public DynamicObject getTaskInfo(Long calTaskId){
        //查询薪酬计算任务
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Dotted paths read fields of referenced objects in the same query; calrulev is read both
        // as a whole and through sub-fields, and its totalsalary and netsalary references are read
        // only as ids.
        String field = "name,number,simplename,"
                + "payrollgroup.name,"
                + "payrollgroupv.name,"
                + "payrollgroupv.bsed,"
                + "payrollgroupv.bsled,"
                + "payrollscene.name,"
                + "tasktype,"
                + "payrollgroupv.currency.number,"
                + "calrule.name," + "calrulev," + "calrulev.name,"
                + "calrulev.bsed," + "calrulev.totalsalary.id,"
                + "calrulev.netsalary.id,"
                + "calrulev.bsled,"
                + "paysubjectv.name,"
                + "paysubjectv.bsed,"
                + "paysubjectv.bsled,"
                + "payrolldate,"
                + "calcount,"
                + "aftercal,"
                + "periodcategory,"
                + "period.name,"
                + "payrollgroupv.currency.amtprecision,"
                + "payrollgroupv.currency.name";

        QFilter taskFilter = new QFilter("id", "=", calTaskId);

        QFilter[] filters = {taskFilter};
        DynamicObject taskInfo = helper.queryOne(field, filters);

        return  taskInfo;
    }

    public void updateOnHoldStatus(List<Long> releaseObjs){
        // 修改计算人员保留发薪状态
        Date currDate = new Date();
        // The ids become a set before the call, so duplicates are passed once; the update is
        // stamped with the current time and the current request's user id.
        Long currUserId = RequestContext.get().getCurrUserId();
        OnHoldBillHelper.updatePayDetailStatus(releaseObjs.stream().collect(Collectors.toSet()),
                currDate,
                currUserId,
                OnHoldStatusEnum.ABANDON.getCode());
    }
}
