package kd.swc.hsas.business.bizdata.service;

import com.alibaba.fastjson.JSON;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizDataServiceHelper {

    public final Log log = LogFactory.getLog(BizDataServiceHelper.class);

    private static final int PERSONCHANGE_BATCHSIZE = 1000;

    private int pageNum;

    private int totalSize;



    private static final int BETWEEN_DAYS = 365;




    /**
     * 同步业务数据
     * @param params
     * @return Map<String, Object>
     *
     */
    public Map<String, Object> synBizData(Map<String, Object> params) {
        boolean bySalaryFile = false;
        return this.dealBizData(params, bySalaryFile);
    }

    /**
     * 按薪资档案同步业务数据
     * @param params
     * @return Map<String, Object>
     */
    public Map<String, Object> synBizDataBySalaryFile(Map<String, Object> params) {
        boolean bySalaryFile = true;
        return this.dealBizData(params, bySalaryFile);
    }

    /**
     * 查询业务数据（按业务项目、开始日期、结束日期查询业务数据）
     * @param params
     * @return List<Map<String, Object>>
     */
    public List<Map<String,Object>> getBizDatas(Map<String,Object> params){
        // The whole parameter map is logged as JSON, including any employee numbers and IDs.
        log.info("getBizDatas params is :{}",String.valueOf((Object) JSON.toJSON(params)));
        List<Map<String,Object>> retList = new ArrayList<>(10);
        //业务项目
        Long bizitemid = (Long)params.get("bizitemid");
        //日期参数检查
        Date startdate = (Date)params.get("startdate");
        Date enddate = (Date)params.get("enddate");
        // A zero ID is treated the same as a missing one; every early failure returns a
        // one-element list holding an error map, not an exception.
        if(bizitemid == null || bizitemid == 0 || startdate == null || enddate == null){
            retList.add(this.getBizDataErrorInfo(BizDataFailStatusEnum.FAILSTATUS_1080.getCode(),null));
            return retList;
        }
        //至少选一个人员
        String empnumber =  (String)params.get("empnumber");
        Set<Long> salaryfileidset =  (Set<Long>)params.get("salaryfileidset");
        Long depempid = (Long)params.get("depempid");
        // At least one person selector is required: an employee number, a non-empty salary file ID
        // set, or a non-zero department employee ID.
        if(SWCStringUtils.isEmpty(empnumber) && (salaryfileidset == null || salaryfileidset.size() == 0)
                && (depempid == null || depempid == 0)){
            retList.add(this.getBizDataErrorInfo(BizDataFailStatusEnum.FAILSTATUS_1081.getCode(),null));
            return retList;
        }
        //开始日期应早于或等于结束日期
        if(startdate.getTime() > enddate.getTime()){
            retList.add(this.getBizDataErrorInfo(BizDataFailStatusEnum.FAILSTATUS_1082.getCode(),null));
            return retList;
        }
        // The span limit is BETWEEN_DAYS, 365; a span of 366 days is rejected with code 1083,
        // whose message is formatted with 365.
        long days = SWCDateTimeUtils.getTwoDateBetweenDays(startdate,enddate);
        if(days > BETWEEN_DAYS){
            String errorCode = BizDataFailStatusEnum.FAILSTATUS_1083.getCode();
            String errorMsg = BizDataFailStatusEnum.getDesc(errorCode);
            retList.add(this.getBizDataErrorInfo(errorCode,MessageFormat.format(errorMsg,BETWEEN_DAYS)));
            return retList;
        }
        //入参有部门员工ID时，根据部门员工ID匹配薪资档案
        List<Long> matchSalaryFileList = null;
        // Only the first result's "matchSalaryFileIds" is used because exactly one parameter map
        // is sent. matchSalaryFileList stays null when nothing matches, which the filter builder
        // turns into an empty result.
        if(depempid != null && depempid != 0){
            List<Map<String,Object>> paramList = new ArrayList<>(1);
            Map<String,Object> paramMap = new HashMap<>(2);
            paramMap.put("depEmpId",depempid);
            paramList.add(paramMap);
            SalaryFileServiceHelper salaryFileHelper = new SalaryFileServiceHelper();
            List<Map<String,Object>> salaryFileRsMap = salaryFileHelper.matchSalaryFile(paramList);
            if(salaryFileRsMap != null && salaryFileRsMap.size() > 0){
                Map<String,Object> matchSalaryFileMap = salaryFileRsMap.get(0);
                matchSalaryFileList = (List<Long>)matchSalaryFileMap.get("matchSalaryFileIds");
            }
        }


        //-----------构造过滤条件----------
        //人员过滤条件
        QFilter salaryFileFilter = this.getSalaryFileQfilter(empnumber,salaryfileidset,depempid,matchSalaryFileList);
        //业务项目信息
        DynamicObject bizItemObj = this.getBizItemInfoById(bizitemid);
        // The item is looked up after the person filter is built, so an unknown item still returns
        // error 1021 rather than an empty list.
        if(SWCObjectUtils.isEmpty(bizItemObj)){
            retList.add(this.getBizDataErrorInfo(BizDataFailStatusEnum.FAILSTATUS_1021.getCode(),null));
            return retList;
        }
        QFilter bizItemFilter = new QFilter("bizitem.id", "=", bizitemid);
        //周期性类型
        boolean isRecur = false;
        String cycle = bizItemObj.getString("cycle");
        // A cycle value of "1" marks a recurring item, and recurring data lives in a different
        // entity with a different date rule.
        if(SWCStringUtils.equals(cycle, "1")){
            isRecur = true;
        }
        //构造日期过滤条件
        QFilter dateFilter = this.buildDateFilter(isRecur,startdate,enddate);
        String  entityName = "hsas_nonrecurbizdata";
        if(isRecur){
            entityName = "hsas_recurbizdata";
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        String fields = "salaryfile.employee.empnumber,salaryfile.id,salaryfile.number,salaryfile.name,bizitem.id,bizitem.number,bizitem.name,bsed,bsled,identifynumber,auditstatus,datavalue";
        DynamicObject[] bizdatas = helper.query(fields,new QFilter[]{salaryFileFilter,bizItemFilter,dateFilter});
        // No matching rows yields an empty list, which callers can tell apart from the error maps.
        if(bizdatas == null || bizdatas.length == 0){
            return retList;
        }
        for(DynamicObject bizDataObj : bizdatas){
            Map<String,Object> bizDataMap = new HashMap<>(16);
            bizDataMap.put("empnumber",bizDataObj.getString("salaryfile.employee.empnumber"));
            bizDataMap.put("salaryfileid",bizDataObj.get("salaryfile.id"));
            bizDataMap.put("salaryfilenumber",bizDataObj.getString("salaryfile.number"));
            bizDataMap.put("salaryfilename",bizDataObj.getString("salaryfile.name"));
            // depempid is echoed from the input, not read from the row, so every row carries the
            // same value.
            if(depempid != null && depempid != 0){
                bizDataMap.put("depempid",depempid);
            }
            bizDataMap.put("bizitemid",bizDataObj.get("bizitem.id"));
            bizDataMap.put("bizitemname",bizDataObj.getString("bizitem.name"));
            bizDataMap.put("bizitemnumber",bizDataObj.getString("bizitem.number"));
            bizDataMap.put("bsed",bizDataObj.get("bsed"));
            bizDataMap.put("bsled",bizDataObj.get("bsled"));
            bizDataMap.put("bizdatacode",bizDataObj.get("identifynumber"));
            bizDataMap.put("auditstatus",bizDataObj.get("auditstatus"));
            bizDataMap.put("value",bizDataObj.get("datavalue"));
            retList.add(bizDataMap);
        }
        return retList;
    }

    /**
     * 构造日期查询条件
     * @param isRecur
     * @param startdate
     * @param enddate
     */
    private QFilter buildDateFilter(boolean isRecur, Date startdate, Date enddate){
        // Recurring data matches when its validity period overlaps the query range: it starts on
        // or before enddate and ends on or after startdate, or has no end. For example, bsed 1 Jan
        // with bsled null matches any range ending on or after 1 Jan.
        if(isRecur){
            //周期性业务：失效日期（空/大于等于开始日期），生效日期（小于等于结束日期）
            QFilter aFilter = new QFilter("bsled", ">=", startdate)
                    .or(QFilter.isNull("bsled"));
            QFilter bFilter = new QFilter("bsed", "<=", enddate);
            return aFilter.and(bFilter);
        }else{
            //一次性业务：生效日期（大于等于开始日期，小于等于结束日期）
            return new QFilter("bsed", ">=", startdate)
                    .and("bsed", "<=", enddate);
        }
    }

    /**
     * 根据主键ID获取业务项目信息
     * @param bizItemId
     * @return DynamicObject 业务项目
     */
    private DynamicObject getBizItemInfoById(Long bizItemId){
        QFilter filter = new QFilter("id", "=", bizItemId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        // Only id and cycle are loaded, which is all getBizDatas reads from the item.
        return helper.queryOne("id,cycle", new QFilter[]{filter});
    }

    /**
     * 获取薪资档案ID过滤条件
     * @param empnumber
     * @param salaryfileidset
     * @param depempid
     * @param matchSalaryFileList
     * @return QFilter
     */
    private QFilter  getSalaryFileQfilter(String empnumber, Set<Long> salaryfileidset,
                                          Long depempid, List<Long> matchSalaryFileList) {
        //工号、薪资档案ID和部门员工ID都有值
        if (SWCStringUtils.isNotEmpty(empnumber) && salaryfileidset != null && salaryfileidset.size() > 0
                && depempid != null && depempid != 0) {
            if (matchSalaryFileList == null || matchSalaryFileList.size() == 0) {
                // With a department employee ID given but no salary file matched, this
                // always-false filter makes the query return nothing instead of dropping the
                // department condition.
                return new QFilter("1", "!=", 1);
            }
            // retainAll mutates the caller's set passed in params, so the caller sees it narrowed
            // to the matched files afterwards. If the intersection is empty, the "in" filter gets
            // an empty set.
            salaryfileidset.retainAll(matchSalaryFileList);
            QFilter filter = new QFilter("salaryfile.id", "in", salaryfileidset);
            filter.and("salaryfile.employee.empnumber", "=", empnumber);
            return filter;
        }
        //工号和薪资档案ID都有值
        if (SWCStringUtils.isNotEmpty(empnumber) && salaryfileidset != null && salaryfileidset.size() > 0
                && (depempid == null || depempid == 0)){
            QFilter filter = new QFilter("salaryfile.employee.empnumber", "=", empnumber);
            filter.and("salaryfile.id", "in", salaryfileidset);
            return filter;
        }

        //工号有值，其他无值
        if(SWCStringUtils.isNotEmpty(empnumber) &&(salaryfileidset == null || salaryfileidset.size() == 0)
                && (depempid == null || depempid == 0)){
            return new QFilter("salaryfile.employee.empnumber", "=", empnumber);
        }
        //薪资档案ID和部门员工ID都有值
        if (SWCStringUtils.isEmpty(empnumber) && salaryfileidset != null && salaryfileidset.size() > 0
                && depempid != null && depempid != 0) {
            if (matchSalaryFileList == null || matchSalaryFileList.size() == 0) {
                return new QFilter("1", "!=", 1);
            }
            // The same in-place narrowing of the caller's set happens here.
            salaryfileidset.retainAll(matchSalaryFileList);
            return new QFilter("salaryfile.id", "in", salaryfileidset);
        }
        //部门员工ID有值
        if(SWCStringUtils.isEmpty(empnumber) &&( salaryfileidset == null || salaryfileidset.size() == 0)
                && depempid != null && depempid != 0 ){
            if (matchSalaryFileList == null || matchSalaryFileList.size() == 0) {
                return new QFilter("1", "!=", 1);
            }
            // With only a department employee ID, the matched salary files alone define the
            // people.
            return new QFilter("salaryfile.id", "in", matchSalaryFileList);
        }
        //薪资档案ID有值
        if(SWCStringUtils.isEmpty(empnumber) && salaryfileidset != null && salaryfileidset.size() > 0
                && (depempid == null || depempid == 0)){
            return new QFilter("salaryfile.id", "in", salaryfileidset);
        }
        //工号和部门员工ID都有值
        if(SWCStringUtils.isNotEmpty(empnumber) && (salaryfileidset == null || salaryfileidset.size() == 0)
                && depempid != null && depempid != 0){
            if (matchSalaryFileList == null || matchSalaryFileList.size() == 0) {
                return new QFilter("1", "!=", 1);
            }
            QFilter filter = new QFilter("salaryfile.id", "in", matchSalaryFileList);
            filter.and("salaryfile.employee.empnumber", "=", empnumber);
            return filter;
        }

        //没有人员过滤条件
        return  new QFilter("1", "=", 1);
    }



    /**
     * 生成错误信息的map
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     * @return Map<String,Object>
     */
    private Map<String,Object> getBizDataErrorInfo(String errorCode,String errorMsg){
        Map<String,Object> retMap = new HashMap<>(2);
        retMap.put("errorcode",errorCode);
        // An empty message falls back to the enum's description for the code.
        if(SWCStringUtils.isEmpty(errorMsg)){
            retMap.put("errormsg",BizDataFailStatusEnum.getDesc(errorCode));
        }else{
            retMap.put("errormsg",errorMsg);
        }
        return retMap;
    }

}
