/*
 * Reads on-hold bills, calculation-list persons and pay details in batches, and rewrites on-hold
 * status. Each batch query returns an empty map or set at once for an empty id list, so no query
 * runs. Keys are ids read back with getString, so callers look them up by String, not Long. Bills
 * fetched with the full field list can be edited and passed to updateOnHoldStatus, which saves
 * them and then has OnHoldDetailHelper push the new status onto linked calculation-list persons
 * and pay details.
 */
package kd.swc.hsas.business.onhold.helper;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 停缓发单（hsas_onholdbill）的查询与状态维护
 */
public class OnHoldBillHelper {

    private static final Log LOGGER = LogFactory.getLog(OnHoldBillHelper.class);

    private static final String ONHOLD_ENTITY = "hsas_onholdbill";

    /**
     * Field list for bills that will be modified and saved; it includes caltableid and salaryfile,
     * which the status sync in OnHoldDetailHelper reads to find linked persons.
     */
    private static final String BILL_FIELDS = "id,status,billstatus,salaryfile,caltableid,caltask,startdate,enddate,"
            + "releasedate,isallowcal,cause,attachment,remark,msgstatus,calamount,calcurrency,creator,createtime,"
            + "modifier,modifytime";

    private OnHoldBillHelper() {
    }

    /**
     * 已存在的停发单id：id -> id
     */
    public static Map<String, String> queryOnHoldIdRefIdByIdList(List<Long> onHoldIdList) {
        // The list must not be null, since its size is read before the empty check. Ids with no
        // bill are simply absent, so callers test existence with containsKey.
        Map<String, String> idMap = new HashMap<>(onHoldIdList.size());
        if (onHoldIdList.isEmpty()) {
            return idMap;
        }
        DynamicObject[] bills = new SWCDataServiceHelper(ONHOLD_ENTITY).query("id",
                new QFilter[] {new QFilter("id", "in", onHoldIdList)});
        for (DynamicObject bill : bills) {
            idMap.put(bill.getString("id"), bill.getString("id"));
        }
        return idMap;
    }

    /**
     * 停发单id -> 停发单（可修改后保存）
     */
    public static Map<String, DynamicObject> queryOnHoldIdRefObjByIdList(List<Long> onHoldIdList) {
        Map<String, DynamicObject> objMap = new HashMap<>(onHoldIdList.size());
        if (onHoldIdList.isEmpty()) {
            return objMap;
        }
        // Loads BILL_FIELDS so the returned bills carry the status, modifier, modifytime,
        // caltableid and salaryfile fields that updateOnHoldStatus sets or reads.
        DynamicObject[] bills = new SWCDataServiceHelper(ONHOLD_ENTITY).query(BILL_FIELDS,
                new QFilter[] {new QFilter("id", "in", onHoldIdList)});
        for (DynamicObject bill : bills) {
            objMap.put(bill.getString("id"), bill);
        }
        return objMap;
    }

    /**
     * 已在发放中或已发放的核算名单：核算名单id -> 核算名单（含 paystatus）
     */
    public static Map<String, DynamicObject> queryPayedCalPersonMap(List<Long> calPersonIdList) {
        Map<String, DynamicObject> payedMap = new HashMap<>(calPersonIdList.size());
        if (calPersonIdList.isEmpty()) {
            return payedMap;
        }
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        // Only persons whose pay status is paying or paid are returned; any other state, or an id
        // with no person, leaves no key.
        filter.and("paystatus", "in", Arrays.asList(PayStateEnum.PAYING.getCode(), PayStateEnum.PAID.getCode()));
        DynamicObject[] calPersons = new SWCDataServiceHelper("hsas_calperson").query("id,paystatus",
                new QFilter[] {filter});
        for (DynamicObject calPerson : calPersons) {
            payedMap.put(calPerson.getString("id"), calPerson);
        }
        return payedMap;
    }

    /**
     * 核算名单上未废弃的停发单：核算名单id -> 停发单（id、status、startdate、enddate）
     */
    public static Map<String, DynamicObject> queryOnHoldedCalPersonMap(List<Long> calPersonIdList) {
        Map<String, DynamicObject> onHoldMap = new HashMap<>(calPersonIdList.size());
        if (calPersonIdList.isEmpty()) {
            return onHoldMap;
        }
        QFilter filter = new QFilter("caltableid", "in", calPersonIdList);
        filter.and("status", "!=", OnHoldStatusEnum.ABANDON.getCode());
        // Abandoned bills are excluded. Sorting by creation time ascending means later puts
        // overwrite earlier ones, so when one person has several bills the map keeps the most
        // recently created one; e.g. bill A, then bill B created later for the same caltableid,
        // leaves B.
        DynamicObject[] bills = new SWCDataServiceHelper(ONHOLD_ENTITY).query("id,status,caltableid,startdate,enddate",
                new QFilter[] {filter}, "createtime asc");
        for (DynamicObject bill : bills) {
            onHoldMap.put(bill.getString("caltableid"), bill);
        }
        return onHoldMap;
    }

    /**
     * 发放明细已导出报盘的核算名单id
     */
    public static Set<String> validateSalaryFilePayDetail(List<Long> calPersonIdList) {
        Set<String> calPersonIds = new HashSet<>(16);
        if (calPersonIdList.isEmpty()) {
            return calPersonIds;
        }
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        // A person is listed once even if several of its pay details have the exported bank offer
        // status.
        filter.and("bankofferstatus", "=", BankOfferEnum.EXPORTED.getCode());
        DynamicObject[] payDetails = new SWCDataServiceHelper("hsas_paydetail").query("id,calpersonid",
                new QFilter[] {filter});
        for (DynamicObject payDetail : payDetails) {
            calPersonIds.add(payDetail.getString("calpersonid"));
        }
        return calPersonIds;
    }

    /**
     * 薪资档案上的停发单（不属于核算名单的）：薪资档案id -> 停发单列表
     */
    public static Map<String, List<DynamicObject>> queryOnHoldedSalaryMap(List<Long> salaryFileIdList) {
        Map<String, List<DynamicObject>> onHoldMap = new HashMap<>(salaryFileIdList.size());
        if (salaryFileIdList.isEmpty()) {
            return onHoldMap;
        }
        QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIdList);
        // Bills with caltableid 0 or null are salary-file bills rather than person bills; the
        // combined filter is salaryfile in ids AND (caltableid = 0 OR caltableid is null).
        QFilter salaryFileTypeFilter = new QFilter("caltableid", "=", 0L);
        salaryFileTypeFilter.or(QFilter.isNull("caltableid"));
        filter.and(salaryFileTypeFilter);
        DynamicObject[] bills = new SWCDataServiceHelper(ONHOLD_ENTITY).query(
                "id,status,salaryfile,startdate,releasedate,isallowcal", new QFilter[] {filter});
        for (DynamicObject bill : bills) {
            // A salary file can have several such bills, so they are grouped in a list per file
            // id.
            onHoldMap.computeIfAbsent(bill.getString("salaryfile.id"), key -> new ArrayList<>(4)).add(bill);
        }
        return onHoldMap;
    }

    /**
     * 反序列化页面传来的附件集合
     */
    public static Object deserialize(byte[] bytes) {
        try (ObjectInputStream inputStream = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return inputStream.readObject();
        } catch (Exception e) {
            LOGGER.error("deserialize error", e);
            return null;
        }
    }

    /**
     * 修改停发单状态，并同步核算名单与发放明细的停缓发状态
     */
    public static void updateOnHoldStatus(DynamicObject[] onHoldBills, int status) {
        if (onHoldBills == null || onHoldBills.length == 0) {
            return;
        }
        // All bills in one call share one timestamp and the current user as modifier.
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject bill : onHoldBills) {
            bill.set("status", status);
            bill.set("modifier", userId);
            bill.set("modifytime", now);
        }
        // Bills are saved before the sync below, and their status field must already hold the new
        // value because the sync reads it back from each bill; isSave false makes it copy that
        // status rather than the draft status.
        new SWCDataServiceHelper(ONHOLD_ENTITY).update(onHoldBills);
        OnHoldDetailHelper.updateRelevanceOnHoldStatus(onHoldBills, false);
    }

    /**
     * 修改发放明细的停缓发状态
     */
    public static void updatePayDetailStatus(Set<Long> payDetailIds, Date modifyTime, Long modifierId, int status) {
        if (payDetailIds == null || payDetailIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Ids with no pay detail are ignored, and modifier and time come from the caller rather
        // than the current request.
        DynamicObject[] payDetails = helper.query("id,onholdstatus,modifier,modifytime",
                new QFilter[] {new QFilter("id", "in", payDetailIds)});
        for (DynamicObject payDetail : payDetails) {
            // Pay detail on-hold status is stored as a string, so the int code is converted, e.g.
            // status 3 is written as "3".
            payDetail.set("onholdstatus", String.valueOf(status));
            payDetail.set("modifier", modifierId);
            payDetail.set("modifytime", modifyTime);
        }
        helper.update(payDetails);
    }
}
