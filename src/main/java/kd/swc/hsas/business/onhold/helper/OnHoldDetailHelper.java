/*
 * Pushes on-hold bill status onto calculation-list persons and their unpaid pay details, switches
 * draft or released bills to on-hold in memory, and picks the duplicate-bill error template. The
 * sync sorts bills into person-keyed and salary-file-keyed status maps, expands the salary-file
 * map into person ids, saves those persons, and then updates pay details through the combined
 * person map.
 */
package kd.swc.hsas.business.onhold.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 停缓发单与核算名单、发放明细的状态联动
 */
public class OnHoldDetailHelper {

    private static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    private OnHoldDetailHelper() {
    }

    /**
     * 把停发单状态同步到关联的核算名单与未发放的发放明细：
     * 核算任务类停发单按核算名单id关联，薪资档案类停发单关联该档案的全部核算名单。
     * 保存（暂存）时写入暂存状态，提交时写入停发单的状态。
     */
    public static void updateRelevanceOnHoldStatus(Object[] onHoldBills, boolean isSave) {
        if (onHoldBills == null || onHoldBills.length == 0) {
            return;
        }
        Map<Long, String> calPersonStatusMap = new HashMap<>(onHoldBills.length);
        Map<Long, String> salaryFileStatusMap = new HashMap<>(onHoldBills.length);
        for (Object obj : onHoldBills) {
            // Elements that are not DynamicObject are skipped, so a mixed array is accepted.
            if (!(obj instanceof DynamicObject)) {
                continue;
            }
            DynamicObject bill = (DynamicObject) obj;
            // On save every bill writes the draft status code regardless of its own status; on
            // submit the bill's own int status is used. Either way the value is stored as a
            // string.
            String status = String.valueOf(isSave ? OnHoldStatusEnum.STATUS_SAVE.getCode() : bill.getInt("status"));
            long calPersonId = bill.getLong("caltableid");
            // A non-zero caltableid ties the bill to one person; otherwise it is a salary-file
            // bill. When two bills share a key, the later one in the array wins.
            if (calPersonId != 0L) {
                calPersonStatusMap.put(calPersonId, status);
            } else {
                Object salaryFile = bill.get("salaryfile");
                // Handles salaryfile either as a loaded object, taking its id, or as a raw id
                // value.
                long salaryFileId = salaryFile instanceof DynamicObject ? ((DynamicObject) salaryFile).getLong("id")
                        : bill.getLong("salaryfile");
                salaryFileStatusMap.put(salaryFileId, status);
            }
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        List<DynamicObject> calPersons = new ArrayList<>(16);
        if (!calPersonStatusMap.isEmpty()) {
            QFilter filter = new QFilter("id", "in", calPersonStatusMap.keySet());
            for (DynamicObject calPerson : calPersonHelper.query("id,salaryfile,onholdstatus", new QFilter[] {filter})) {
                calPerson.set("onholdstatus", calPersonStatusMap.get(calPerson.getLong("id")));
                calPersons.add(calPerson);
            }
        }
        if (!salaryFileStatusMap.isEmpty()) {
            QFilter filter = new QFilter("salaryfile.id", "in", salaryFileStatusMap.keySet());
            // For salary-file bills only persons not yet paid are touched; the person-keyed path
            // above does not filter on pay status.
            filter.and("paystatus", "!=", PayStateEnum.PAID.getCode());
            for (DynamicObject calPerson : calPersonHelper.query("id,salaryfile,onholdstatus", new QFilter[] {filter})) {
                String status = salaryFileStatusMap.get(calPerson.getLong("salaryfile.id"));
                calPerson.set("onholdstatus", status);
                // Adding these persons to the person map lets the single pay-detail query below
                // cover both paths.
                calPersonStatusMap.put(calPerson.getLong("id"), status);
                calPersons.add(calPerson);
            }
        }
        // When no person matched, e.g. every person of the salary file is already paid, nothing is
        // saved and pay details are not queried.
        if (calPersons.isEmpty()) {
            return;
        }
        calPersonHelper.update(calPersons.toArray(new DynamicObject[0]));
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter payDetailFilter = new QFilter("calpersonid", "in", calPersonStatusMap.keySet());
        // Paid pay details keep their status; each remaining one takes its person's status from
        // the map.
        payDetailFilter.and("paystate", "!=", PayStateEnum.PAID.getCode());
        DynamicObject[] payDetails = payDetailHelper.query("id,calpersonid,onholdstatus,modifier,modifytime",
                new QFilter[] {payDetailFilter});
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject payDetail : payDetails) {
            payDetail.set("onholdstatus", calPersonStatusMap.get(payDetail.getLong("calpersonid")));
            payDetail.set("modifier", userId);
            payDetail.set("modifytime", now);
        }
        // The update is skipped when no unpaid pay detail exists.
        if (payDetails.length > 0) {
            payDetailHelper.update(payDetails);
        }
    }

    /**
     * 提交并生效：暂存或已解停的停发单改为停发中
     */
    public static DynamicObjectCollection modifyOnHoldStatus(DynamicObjectCollection onHoldBills) {
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        // Changes the bills in place and saves nothing; the same collection is returned. Bills in
        // any other status are left unchanged, including their modifier and time.
        for (DynamicObject bill : onHoldBills) {
            int status = bill.getInt("status");
            if (status == OnHoldStatusEnum.STATUS_SAVE.getCode() || status == OnHoldStatusEnum.STATUS_RELEASE.getCode()) {
                bill.set("status", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
                bill.set("modifier", userId);
                bill.set("modifytime", now);
            }
        }
        return onHoldBills;
    }

    /**
     * 已存在停发单时的提示，参数：{0}姓名 {1}工号 {2}核算任务或薪资档案编号 {3}开始日期 {4}结束日期 {5}停发单状态
     */
    public static String getCalSalaryFileErrorMsg(boolean isSave, boolean isSalaryFile, int status) {
        // Returns the template unformatted, so the caller must fill {0} to {5}. Salary-file bills
        // get the salary-file wording and calculation-task bills the task wording, each with a
        // save and a submit variant.
        if (isSalaryFile) {
            return isSave
                    ? ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）在{3}~{4}已存在状态为“{5}”的停缓发数据，无法保存。",
                            "OnHoldDetailHelper_0", SWC_HSAS_BUSINESS, new Object[0])
                    : ResManager.loadKDString("{0}（{1}）：人员薪资档案（{2}）在{3}~{4}已存在状态为“{5}”的停缓发数据，无法提交并生效。",
                            "OnHoldDetailHelper_1", SWC_HSAS_BUSINESS, new Object[0]);
        }
        return isSave
                ? ResManager.loadKDString("{0}（{1}）：核算任务（{2}）在{3}~{4}已存在状态为“{5}”的停缓发数据，无法保存。",
                        "OnHoldDetailHelper_2", SWC_HSAS_BUSINESS, new Object[0])
                : ResManager.loadKDString("{0}（{1}）：核算任务（{2}）在{3}~{4}已存在状态为“{5}”的停缓发数据，无法提交并生效。",
                        "OnHoldDetailHelper_3", SWC_HSAS_BUSINESS, new Object[0]);
    }
}
