/*
 * Reads and writes calculation result template records through an SWCDataServiceHelper bound to
 * entity "hsas_calresulttpl". Each method creates its own helper. The default lookup and the
 * update can be paired: a caller reads the default templates for a set of payroll groups, edits
 * them, then saves them back.
 */
package kd.swc.hsas.business.calresulttpl.helper;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalResultTplServiceHelper {
    /**
     * Matches templates whose payroll group list holds any of the given ids and whose isdefault is
     * "1", and loads only id and isdefault. A calResultTpl of 0 means nothing is excluded. For
     * example, groups [5] with calResultTpl 9 return every other default template in group 5
     * except template 9.
     */
    public DynamicObject[] getCalResultTplIsDefaultInfo(List<Long> payRollGroupIds, long calResultTpl) {
        SWCDataServiceHelper calResultTplServiceHelper = new SWCDataServiceHelper("hsas_calresulttpl");
        QFilter calResultTplFilter = new QFilter("payrollgroups.fbasedataid_id", "in", payRollGroupIds);
        calResultTplFilter.and("isdefault", "=", "1");
        if (calResultTpl != 0) {
            calResultTplFilter.and("id", "!=", calResultTpl);
        }
        String fields = "id,isdefault";
        DynamicObject[] defaultCalResultTplInfo = calResultTplServiceHelper.query(fields, new QFilter[] {calResultTplFilter}, null);
        return defaultCalResultTplInfo;
    }
    
    /**
     * Saves the given objects as they stand, so the caller must have changed their fields already.
     */
    public void updateCalResultDefaultInfo(DynamicObject[] defaultCalResultTplInfo) {
        SWCDataServiceHelper calResultTplServiceHelper = new SWCDataServiceHelper("hsas_calresulttpl");
        calResultTplServiceHelper.update(defaultCalResultTplInfo);
    }
    
    public List<DynamicObject> getCalResultTplByNumber(Collection<String> numberSet) {
        // 按编码查询计算结果模板
        SWCDataServiceHelper calResultTplServiceHelper = new SWCDataServiceHelper("hsas_calresulttpl");
        QFilter calResultTplFilter = new QFilter("number", "in", numberSet);
        // Loads number plus the payroll list and result list entry fields for each matching
        // number, and copies the rows into a new List.
        DynamicObjectCollection resultTplObjs = calResultTplServiceHelper.queryOriginalCollection("number,payrolllist.id,payrolllist.fieldsource,payrolllist.field,resultlist.id,resultlist.itemcategory,resultlist.itemnumber", new QFilter[] {calResultTplFilter});
        return resultTplObjs.stream().collect(Collectors.toList());
    }
}
