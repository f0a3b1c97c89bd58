/*
 * Reads accumulator results and their detail rows, maps detail ids to salary-file numbers and
 * period ids, records manual adjustments, and builds the adjust page's parameters. The two map
 * methods take maps keyed by detail id, run one "in" query over all values, and resolve each entry
 * by a linear scan of the returned rows. For adjustments, writeDateToEntry calls
 * queryAllEntryDatas to load a result with its adjustentry rows. It then appends rows for inputs
 * not yet saved, adds their amounts to resultvalue, flags the record and saves it. No instance
 * state is kept between calls.
 */
package kd.swc.hsas.business.accumulator.accresultdetail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description: 累计明细服务类
 */
public class AccResultDetailHelper {


    /**
     * 根据累计器结果Id 查询累计结果明细单
     */
    public DynamicObject getAccResultDetailInfo(Long accResultId) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");

        String field = "employee, " +
                "salaryfile, " +
                "acc, " +
                "instancenum, " +
                "startdate," +
                " enddate, " +
                "dimension1, " +
                "dimension2, " +
                "dimension3, " +
                "dimension4, " +
                "dimension5, " +
                "currency.amtprecision," +
                " resultvalue, " +
                "acc.dataprecision.scale," +
                "personindexid," +
                " acc.periodtype";

        QFilter qFilter = new QFilter("id","=",accResultId);

        // Fetches one result by id, including the precision and period-type fields that callers
        // need to show the result.
        DynamicObject accResultInfo = helper.queryOne(field, new QFilter[]{qFilter});

        return accResultInfo;
    }

    /**
     * 查询累计器结果单的所有累计器明细
     */
    public DynamicObject[] getAccDetailInfo(Long accResultId) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");

        String field = "id, caltask, calpersonid, currency.amtprecision, initvalue, currentvalue, index";

        QFilter qFilter = new QFilter("accresult","=",accResultId);

        // Sorting by index ascending returns the detail rows in their recorded sequence.
        DynamicObject[] accDetailsColl = helper.query(field, new QFilter[]{qFilter}, "index asc");

        return accDetailsColl;
    }

    public DynamicObject[] getAccResultInfo(QFilter filter){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");

        String field = "id,employee,salaryfile,salaryfile.number,acc,instancenum,startdate,enddate,dimension1,dimension2,dimension3,dimension4,dimension5,currency,resultvalue,isadjust,adjustentry.adjustamount,adjustentry.adjustdescript,adjustentry.adjusttime,adjustentry.adjustperson,currency.amtprecision";

        // The caller's filter is the only condition, so it alone decides which results are loaded.
        DynamicObject[] accResultArray = helper.query(field, new QFilter[]{filter}, null);

        return accResultArray;
    }

    public Map<Long, String> getCalPersonSalaryFileNumber(Map<Long,Long> relationMap){

        // Empty input yields null rather than an empty map, so callers must check for null.
        if(relationMap == null || relationMap.size() == 0){
            return null;
        }

        // Collects the map values, which are calculation-person ids, so one query covers every
        // detail, including details that share a person.
        List<Long> calPersonIdList = new ArrayList<>(relationMap.size());

        for(Map.Entry<Long,Long> entry : relationMap.entrySet()){
            calPersonIdList.add(entry.getValue());
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");

        String field = "id, salaryfile.number";
        QFilter qFilter = new QFilter("id", "in", calPersonIdList);

        DynamicObjectCollection calPersonColl = helper.queryColl(field, new QFilter[]{qFilter}, null);

        // Also returns null when none of the persons exist, which is different from returning a
        // map with some entries missing.
        if(calPersonColl == null || calPersonColl.size() == 0){
            return null;
        }

        Map<Long,String> retMap = new HashMap<>(16);

        for(Map.Entry<Long,Long> entry : relationMap.entrySet()){
            Long accDetailId = entry.getKey();
            Long calPersonId = entry.getValue();

            String salaryFileNum=getSalaryFileNumberByCalPersonId(calPersonId,calPersonColl);
            // Details whose person was not found get an empty string back and are left out of the
            // map.
            if(SWCStringUtils.isNotEmpty(salaryFileNum)){
                retMap.put(accDetailId, salaryFileNum);
            }
        }
        return retMap;
    }

    private String getSalaryFileNumberByCalPersonId(Long calPersonId,DynamicObjectCollection calPersonColl){
        for(DynamicObject dataObj : calPersonColl){
            long id = dataObj.getLong("id");
            // The comparison unboxes calPersonId, so the values in the input map must not be null.
            if(id == calPersonId){
                return dataObj.getString("salaryfile.number");
            }
        }
        return "";
    }

    public Map<Long,Long> getCalTaskPeriodId(Map<Long,Long> calTaskMap){
        if(calTaskMap == null || calTaskMap.size() == 0){
            return null;
        }
        List<Long> calTaskIdList = new ArrayList<>(calTaskMap.size());

        for(Map.Entry<Long,Long> entry : calTaskMap.entrySet()){
            calTaskIdList.add(entry.getValue());
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");

        String field = "id, period.id";
        QFilter qFilter = new QFilter("id", "in", calTaskIdList);

        DynamicObjectCollection calTaskColl = helper.queryColl(field, new QFilter[]{qFilter}, null);

        // As with salary-file numbers, null means either empty input or no matching task.
        if(calTaskColl == null || calTaskColl.size() == 0){
            return null;
        }
        Map<Long,Long> retMap = new HashMap<>(16);

        for(Map.Entry<Long,Long> entry : calTaskMap.entrySet()){
            Long accDetailId = entry.getKey();
            Long calTaskId = entry.getValue();

            Long periodId=getPeriodIdByCalTaskId(calTaskId,calTaskColl);
            // Details whose task was not found are left out, so the result map can have fewer keys
            // than the input map.
            if(periodId != null){
                retMap.put(accDetailId, periodId);
            }
        }
        return retMap;
    }

    private Long getPeriodIdByCalTaskId(Long calTaskId, DynamicObjectCollection calTaskColl){
        for(DynamicObject dataObj : calTaskColl){
            long id = dataObj.getLong("id");
            if(id == calTaskId){
                return dataObj.getLong("period.id");
            }
        }
        // Null marks a task id that is absent from the queried rows.
        return null;
    }



    public DynamicObject queryAllEntryDatas(Long accResultId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");

        String field = "id, isadjust, resultvalue,modifytime,modifier,adjustentry.adjustamount, adjustentry.adjustdescript, adjustentry.adjusttime, adjustentry.adjustperson";
        QFilter qFilter = new QFilter("id","=", accResultId);

        // Adjustment rows are ordered by adjusttime ascending, so the oldest adjustment comes
        // first.
        DynamicObject accResultObj = helper.queryOne(field, new QFilter[]{qFilter}, "adjustentry.adjusttime asc");

        return accResultObj;
    }

    public void writeDateToEntry(DynamicObjectCollection saveDataColl, Long accResultId){

        // With no input rows, nothing is loaded or written.
        if(saveDataColl == null || saveDataColl.size() == 0){
            return;
        }

        DynamicObject accResultObj = queryAllEntryDatas(accResultId);

        // If the result record does not exist, the input is dropped silently.
        if(SWCObjectUtils.isEmpty(accResultObj)){
            return;
        }

        BigDecimal addAmount = BigDecimal.ZERO;
        // One id is reserved per input row, and ids are matched to rows by position i, so the id
        // of a skipped row stays unused.
        long[] entryIds = DB.genLongIds("t_hsas_accresultadjust", saveDataColl.size());

        DynamicObjectCollection entryColl = accResultObj.getDynamicObjectCollection("adjustentry");

        // Ids of the adjustment rows already stored, used to recognise input rows that were saved
        // earlier.
        Set<Long> entryIdSet = entryColl.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        for(int i = 0; i <saveDataColl.size(); i++){
            DynamicObject dataObj = (DynamicObject)saveDataColl.get(i);

            // Already-saved rows are skipped, so their amounts are not added to resultvalue again.
            if(entryRowIsExit(entryIdSet, dataObj)){
                continue;
            }

            DynamicObject newObj = new DynamicObject(entryColl.getDynamicObjectType());

            long entryId = entryIds[i];
            newObj.set("id",entryId);
            // Writing the new id back onto the input row means a later call with the same rows
            // finds it in entryIdSet and skips it.
            dataObj.set("entryid",entryId);

            BigDecimal adjustAmount = dataObj.getBigDecimal("adjustamount");
            newObj.set("adjustamount",adjustAmount);

            // A null amount is stored as null but adds nothing to the total.
            if(adjustAmount != null){
                addAmount = addAmount.add(adjustAmount);
            }

            newObj.set("adjustdescript",dataObj.get("adjustreason"));
            // The adjustment time is the current server time, not a value taken from the input.
            newObj.set("adjusttime",new Date());
            newObj.set("adjustperson", dataObj.get("adjustuser"));

            entryColl.add(newObj);
        }
        // Example: resultvalue 100 with new rows of 20 and -5 gives 115; if resultvalue is null,
        // the stored value becomes 15.
        BigDecimal resultVal = accResultObj.getBigDecimal("resultvalue");
        if(resultVal != null){
            resultVal = resultVal.add(addAmount);
            accResultObj.set("resultvalue",resultVal);
        }else{
            accResultObj.set("resultvalue",addAmount);
        }

        // The flag is set and the record saved even when every input row was skipped and addAmount
        // is still zero.
        accResultObj.set("isadjust","1");

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        // The new adjustment rows and the updated total are saved together in one update.
        helper.updateOne(accResultObj);
    }



    public void batchWriteData(List<DynamicObject> dataList){
        // Copies the list into an array of exactly its size and saves every object as an
        // accumulator result.
        DynamicObject[] dataArray = new DynamicObject[dataList.size()];
        dataList.toArray(dataArray);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        helper.update(dataArray);
    }

    private boolean entryRowIsExit(Set<Long> entryIdSet, DynamicObject dataObj){
        // With no stored rows, no input row can count as already saved.
        if(entryIdSet == null || entryIdSet.size() == 0){
            return false;
        }
        Long adjustEntryId = dataObj.getLong("entryid");
        // An entryid that is null or 0 marks a row that has never been saved.
        if(adjustEntryId == null || adjustEntryId == 0){
            return false;
        }
        if(entryIdSet.contains(adjustEntryId)){
            return true;
        }

        return false;
    }

    /**
     * The accResult object must carry acc.datatype.id, acc.dataprecision.id,
     * currency.amtprecision, employee.id, salaryfile.id and personindexid for the reads below.
     */
    public FormShowParameter getAdjustPageParameter(DynamicObject accResult, long accResultId){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_adjustdata");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setCustomParam("accResultId", accResultId);

        parameter.setCustomParam("resultValue", accResult.getBigDecimal("resultvalue"));

        long dataTypeId = accResult.getLong("acc.datatype.id");
        int scale = 0;
        // Numeric accumulators take their scale from the data-precision setting; every other data
        // type uses the currency's amount precision.
        if(DataTypeEnum.NUMBERIC.getDbId() == dataTypeId){
            scale = ItemDataUtils.getScal(accResult.getLong("acc.dataprecision.id"));
        }else {
            scale = accResult.getInt("currency.amtprecision");
        }
        parameter.setCustomParam("scale", scale);

        parameter.setCustomParam("employee", accResult.getLong("employee.id"));

        // The salary-file id is passed as a string, while the employee id and personindexid are
        // passed as longs.
        parameter.setCustomParam("salaryfile", String.valueOf(accResult.getLong("salaryfile.id")));

        parameter.setCustomParam("personindexid", accResult.getLong("personindexid"));

        return parameter;
    }

    /**
     * 根据员工查询人员的personindexid集合
     */
    public Set<Long> getPersonIndexIdSet(Set<Long> employeeIdSet){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_employee");

        QFilter filter = new QFilter("id", "in", employeeIdSet);
        String fields = "id,person.personindexid";
        DynamicObjectCollection list = helper.queryOriginalCollection(fields,new QFilter[]{filter});

        // Collecting into a set removes duplicates when several employees share one personindexid,
        // and employees with no row add nothing.
        Set<Long> ids =list.stream().map(obj -> obj.getLong("person.personindexid")).collect(Collectors.toSet());
        return ids;
    }
}
