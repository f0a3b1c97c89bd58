/*
 * Provides read-only lookups for accumulator work: accumulator members of a calculation task, a
 * calculation person's accumulation details, salary and business item info, a calculation person's
 * result id, and one calculation-table row. Each method creates its own SWCDataServiceHelper for a
 * single entity, builds a QFilter, and returns the query result almost unchanged. The methods
 * share no state and can be called in any order. getCalTableInfoByCalTableId is the only method
 * that relies on another member, taking its field list from queryFields.
 */
package kd.swc.hsas.business.accumulator.accmember;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * @Description: 累计器成员业务服务类
 */
public class AccMemberHelper {


    /**
     * 查询累计器成员
     */
    public DynamicObjectCollection getAccMemberInfo(Long accId, Long calTaskId) {
        // Queries the relation entity that links calculation tasks to accumulators.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltaskaccrel");

        String field = "accmember";
        QFilter qFilter = new QFilter("acc.id", "=", accId);
        // The two conditions are combined with AND, so a row must match both the accumulator id
        // and the task id.
        qFilter.and("caltask.id", "=" , calTaskId);

        // Only the accmember field is selected, and the null order argument leaves row order to
        // the query.
        DynamicObjectCollection accMemberColl = helper.queryColl(field, new QFilter[]{qFilter}, null);

        return accMemberColl;
    }



    /**
     * 查询核算人员在累计器下的累计明细
     */
    public DynamicObjectCollection getAccDetailList(Long calPersonId, Long accId) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");

        String fields = "id," +
                        "calpersonid," +
                        "memberinfo," +
                        "accresult.acc.id";

        QFilter filter = new QFilter("calpersonid", "=", calPersonId);
        // The accumulator is reached through the accresult reference, so only details whose result
        // belongs to accId are returned.
        filter.and("accresult.acc.id","=",accId);

        return helper.queryOriginalCollection(fields,new QFilter[]{filter});
    }



    /**
     * 通过薪酬项目查询项目信息
     */
    public DynamicObjectCollection getSalaryItemInfo(List<Long> salaryItemList) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");

        // Selects the same fields as getBusinessItemInfo, so rows from salary items and business
        // items have the same shape for callers.
        String field = "id, number, name, datatype.showtype,datatype.id";

        QFilter qFilter = new QFilter("id", "in", salaryItemList);

        DynamicObjectCollection salaryItemColl = helper.queryColl(field, new QFilter[]{qFilter}, null);

        return salaryItemColl;
    }

    /**
     * 通过业务项目查询项目信息
     */
    public DynamicObjectCollection getBusinessItemInfo(List<Long> businessItemList) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");

        String field = "id, number, name, datatype.showtype,datatype.id";

        QFilter qFilter = new QFilter("id", "in", businessItemList);

        DynamicObjectCollection businessItemColl = helper.queryColl(field, new QFilter[]{qFilter}, null);

        return businessItemColl;
    }



    public Long getCalResultIdByCalPersonId(Long calPersonId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

        QFilter filter = new QFilter("id", "=", calPersonId);

        DynamicObject obj = helper.queryOne("id,calresultid", new QFilter[]{filter});
        // Returns null when no calculation-person row matches, so callers can tell a missing
        // person apart from a real result id.
        if(SWCObjectUtils.isEmpty(obj)){
            return null;
        }

        return obj.getLong("calresultid");
    }


    public DynamicObject getCalTableInfoByCalTableId(Long calTableId){
        String field = queryFields();

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id","=",calTableId);

        // The field list pairs numeric and amount values for salary items with the matching
        // bs-prefixed values for business items.
        DynamicObject calTableObj = helper.queryOne(field,new QFilter[]{filter},null);

        return calTableObj;
    }

    /**
     * 查询核算表字段
     */
    private String queryFields(){
        StringBuilder sb = new StringBuilder();
        sb.append("id,salaryitem,numvalue,calamountvalue,");
        sb.append("bizitem,bsnumvalue,bscalamountvalue");
        return sb.toString();
    }

}
